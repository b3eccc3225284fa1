// Stand-in of the host platform's class kd.bos.entity.report.ReportQueryParam: what a report form
// hands its data plug-in's query (the filter).
package kd.bos.entity.report;

public class ReportQueryParam {
    private FilterInfo filter;

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
