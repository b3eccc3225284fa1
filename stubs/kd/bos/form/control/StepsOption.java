// Stand-in of the host platform's class kd.bos.form.control.StepsOption: one step of a wizard.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class StepsOption {
    private LocaleString title;
    private LocaleString description;

    public StepsOption(LocaleString title) {
        this.title = title;
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return title + (description == null ? "" : " (" + description + ")");
    }
}
