// Stand-in of the host platform's class kd.bos.mvc.form.FormView: an open dynamic form.
package kd.bos.mvc.form;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.standin.FormMeta;

public class FormView extends BaseView {
    public FormView(FormMeta meta, FormShowParameter param, BaseView parent) {
        super(meta, param, parent, meta.plugins);
    }

    protected FormView(FormMeta meta, FormShowParameter param, BaseView parent, List<String> plugins) {
        super(meta, param, parent, plugins);
    }
}
