// Stand-in of the host platform's class kd.bos.entity.operate.Donothing: an operation that does no
// data work, for plug-ins to act on.
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    public Donothing(String operateKey, String operateName, IFormView view) {
        super(operateKey, "donothing", operateName, view);
    }
}
