// Stand-in of the host platform's class kd.bos.mvc.bill.BillView: an open bill form.
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.FormMeta;

public class BillView extends FormView {
    public BillView(FormMeta meta, FormShowParameter param, BaseView parent) {
        super(meta, param, parent);
    }
}
