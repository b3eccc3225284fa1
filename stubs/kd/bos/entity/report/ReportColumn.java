// Stand-in of the host platform's class kd.bos.entity.report.ReportColumn: a column showing a field of
// the report's rows; its field type is the type the report's rows hold its values in.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private String fieldType;
    private boolean hyperlink;
    private boolean hide;

    public ReportColumn() {
    }

    public ReportColumn(String fieldKey) {
        setFieldKey(fieldKey);
        setCaption(new LocaleString(fieldKey));
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
