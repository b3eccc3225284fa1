/*
 * Supplies this form's watermark when the platform asks for it. The base handler runs first, then
 * a new watermark is built from the word test and today's date. It is drawn at 14px with alpha 20,
 * and the same watermark is also added to previews.
 */
package kd.bos.cbs.plugin.test;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.LoadWaterMarkInfoEventArgs;
import kd.bos.form.plugin.IWaterMarkPlugin;
import kd.bos.form.watermark.WaterMark;

/**
 * 水印，测试添加换行
 */
public class WatermarkPlugin2 extends AbstractBillPlugIn implements IWaterMarkPlugin {
    // 设置水印，
    @Override
    public void setWaterMarkInfo(LoadWaterMarkInfoEventArgs e) {
        super.setWaterMarkInfo(e);
        WaterMark newWaterMark = new WaterMark();
        Date date = new Date();
        // Two-digit year, month and day, so the date part is always six digits long.
        SimpleDateFormat s = new SimpleDateFormat("yyMMdd");
        String y = s.format(date);
        // 输入文字
        newWaterMark.setText("/n"+"test"+"/n"+y);
        // 字体大小
        newWaterMark.setFontSize("14px");
        // 文本动态显示
        newWaterMark.setTextType("1");
        // 动态显示 ，要设定这个，文字才显示出来
        newWaterMark.setType("1");
        // 透明度
        newWaterMark.setGlobalAlpha(20);
        // 添加预览水印
        newWaterMark.setAddPreviewWatermark(true);
        //返回水印信息设置参数
        e.setWaterMark(newWaterMark);
    }


}
