// Stand-in of the host platform's class kd.bos.form.watermark.WaterMark: the watermark a form shows.
package kd.bos.form.watermark;

public class WaterMark {
    private String text;
    private String fontSize;
    private String textType;
    private String type;
    private int globalAlpha;
    private boolean addPreviewWatermark;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFontSize() {
        return fontSize;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    public String getTextType() {
        return textType;
    }

    public void setTextType(String textType) {
        this.textType = textType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getGlobalAlpha() {
        return globalAlpha;
    }

    public void setGlobalAlpha(int globalAlpha) {
        this.globalAlpha = globalAlpha;
    }

    public boolean isAddPreviewWatermark() {
        return addPreviewWatermark;
    }

    public void setAddPreviewWatermark(boolean addPreviewWatermark) {
        this.addPreviewWatermark = addPreviewWatermark;
    }
}
