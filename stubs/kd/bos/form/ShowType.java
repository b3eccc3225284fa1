// Stand-in of the host platform's enum kd.bos.form.ShowType: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewWindow, InContainer, Floating, NonModal, InCurrentForm
}
