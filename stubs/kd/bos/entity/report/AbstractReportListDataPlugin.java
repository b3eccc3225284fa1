// Stand-in of the host platform's class kd.bos.entity.report.AbstractReportListDataPlugin: the data
// plug-in of a report, whose query the report form calls.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    public abstract DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable;
}
