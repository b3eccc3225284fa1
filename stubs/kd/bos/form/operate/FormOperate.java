// Stand-in of the host platform's class kd.bos.form.operate.FormOperate: an operation of a form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    private final String operateKey;
    private final String type;
    private final LocaleString operateName;
    private final IFormView view;
    private OperateOption option = OperateOption.create();

    public FormOperate(String operateKey, String type, String operateName, IFormView view) {
        this.operateKey = operateKey;
        this.type = type;
        this.operateName = new LocaleString(operateName);
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
