// Stand-in of the host platform's class kd.bos.form.control.Toolbar.
package kd.bos.form.control;

public class Toolbar extends Control {
}
