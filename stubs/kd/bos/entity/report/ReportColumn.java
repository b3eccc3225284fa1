// Stand-in of the host platform's class kd.bos.entity.report.ReportColumn: a column of a report list;
// its field type is the type the report's rows hold its values in.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    private String fieldType;
    private boolean hyperlink;
    private boolean hide;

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
