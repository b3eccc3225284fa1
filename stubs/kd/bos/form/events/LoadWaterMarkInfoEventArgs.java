// Stand-in of the host platform's class kd.bos.form.events.LoadWaterMarkInfoEventArgs.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.watermark.WaterMark;

public class LoadWaterMarkInfoEventArgs extends EventObject {
    private WaterMark waterMark;

    public LoadWaterMarkInfoEventArgs(Object source) {
        super(source);
    }

    public WaterMark getWaterMark() {
        return waterMark;
    }

    public void setWaterMark(WaterMark waterMark) {
        this.waterMark = waterMark;
    }
}
