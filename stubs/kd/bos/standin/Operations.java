// Part of the stand-in host: runs a form's operation by its type (save, delete, new, close, ...);
// an operation of any other type does no data work, as the platform's "donothing" does.
package kd.bos.standin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

final class Operations {
    private Operations() {
    }

    static void run(View view, FormOperate operate, JSONObject def, ListSelectedRowCollection selected, OperationResult result) {
        switch (operate.getType()) {
            case "save":
            case "submit":
                view.save(result);
                break;
            case "delete":
                Object pk = view.getModel().getDataEntity().getPkValue();
                Store.delete(view.getEntityId(), new Object[]{pk});
                result.getSuccessPkIds().add(pk);
                view.newData();
                break;
            case "new":
                view.newData();
                break;
            case "close":
                view.close();
                break;
            default:
                break;
        }
    }
}
