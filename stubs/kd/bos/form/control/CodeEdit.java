// Stand-in of the host platform's class kd.bos.form.control.CodeEdit: a code editor showing a text.
package kd.bos.form.control;

import kd.bos.standin.Journal;

public class CodeEdit extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        Journal.add("code " + getKey() + ":\n" + text);
    }
}
