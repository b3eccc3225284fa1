// Stand-in of the host platform's class kd.bos.entity.report.ReportColumn: a column showing a field of
// the report's rows.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private final String fieldKey;

    public ReportColumn(String fieldKey) {
        this.fieldKey = fieldKey;
        setCaption(new LocaleString(fieldKey));
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
