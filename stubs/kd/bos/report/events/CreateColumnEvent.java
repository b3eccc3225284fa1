// Stand-in of the host platform's class kd.bos.report.events.CreateColumnEvent: the columns a report
// grid was given for a query, which the form's plug-ins may change.
package kd.bos.report.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;

public class CreateColumnEvent extends EventObject {
    private final List<AbstractReportColumn> columns;
    private final ReportQueryParam queryParam;

    public CreateColumnEvent(Object source, List<AbstractReportColumn> columns, ReportQueryParam queryParam) {
        super(source);
        this.columns = columns;
        this.queryParam = queryParam;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }
}
