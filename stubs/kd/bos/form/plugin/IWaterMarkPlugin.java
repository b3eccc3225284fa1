// Stand-in of the host platform's interface kd.bos.form.plugin.IWaterMarkPlugin: a plug-in that
// sets the watermark of the form it opens with.
package kd.bos.form.plugin;

import kd.bos.form.events.LoadWaterMarkInfoEventArgs;

public interface IWaterMarkPlugin {
    void setWaterMarkInfo(LoadWaterMarkInfoEventArgs e);
}
