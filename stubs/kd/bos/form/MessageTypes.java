// Stand-in of the host platform's enum kd.bos.form.MessageTypes: the look of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit
}
