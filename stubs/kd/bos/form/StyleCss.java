// Stand-in of the host platform's class kd.bos.form.StyleCss: the size of a form shown in a dialog.
package kd.bos.form;

public class StyleCss {
    private String height;
    private String width;

    public void setHeight(String height) {
        this.height = height;
    }

    public void setWidth(String width) {
        this.width = width;
    }
}
