// Stand-in of the host platform's enum kd.bos.form.MessageBoxResult: the answer to a message box.
package kd.bos.form;

public enum MessageBoxResult {
    None, Yes, No, Cancel, OK
}
