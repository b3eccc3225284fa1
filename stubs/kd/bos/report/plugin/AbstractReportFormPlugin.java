// Stand-in of the host platform's class kd.bos.report.plugin.AbstractReportFormPlugin: the base of a
// report form's plug-ins.
package kd.bos.report.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.CreateColumnEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    public void afterCreateColumn(CreateColumnEvent event) {
    }
}
