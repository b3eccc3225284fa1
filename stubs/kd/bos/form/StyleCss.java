// Stand-in of the host platform's class kd.bos.form.StyleCss: the inline style of an opened form.
package kd.bos.form;

public class StyleCss {
}
