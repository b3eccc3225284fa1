// Stand-in of the host platform's class kd.bos.form.FormMetadataCache: a form's configuration, read
// from its metadata.
package kd.bos.form;

import kd.bos.standin.Metadata;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        Metadata.get(formId);
        return new FormConfig();
    }
}
