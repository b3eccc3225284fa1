// Stand-in of the host platform's enum kd.bos.form.ConfirmTypes: the kind of a confirmation.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait, Fail
}
