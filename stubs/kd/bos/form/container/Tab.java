// Stand-in of the host platform's class kd.bos.form.container.Tab: the tab container of a form, the same
// control as the stand-in's kd.bos.form.control.Tab.
package kd.bos.form.container;

public class Tab extends kd.bos.form.control.Tab {
}
