// Stand-in of the host platform's class kd.bos.form.operate.AbstractOperate: the base of a form's operations.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    public abstract String getOperateKey();
}
