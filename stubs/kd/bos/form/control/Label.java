// Stand-in of the host platform's class kd.bos.form.control.Label: a text the form shows.
package kd.bos.form.control;

import kd.bos.standin.Journal;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        Journal.add("label " + getKey() + " = " + text);
    }
}
