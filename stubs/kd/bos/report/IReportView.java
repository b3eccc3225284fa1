// Stand-in of the host platform's interface kd.bos.report.IReportView: an open report form as its
// plug-ins see it.
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
    /** The client-side services of the view (IClientViewProxy: the grid's state). */
    <T> T getService(Class<T> type);

    /** Runs the query again on the filter the form holds. */
    void refresh();
}
