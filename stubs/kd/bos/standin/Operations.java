// Part of the stand-in host: runs a form's operation by its type (save, delete, enable, new, close,
// ...) on the form's record or the list's selected rows, with the operation's plug-ins (metadata
// "plugins" of the operation) around the data work, in one transaction.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

public final class Operations {
    private Operations() {
    }

    private static BillShowParameter formOf(BaseView view, Object pk) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(view.getEntityId());
        if (pk != null) {
            param.setPkId(pk);
            param.setStatus(OperationStatus.EDIT);
        }
        return param;
    }

    public static void run(BaseView view, FormOperate operate, JSONObject def, ListSelectedRowCollection selected, OperationResult result) {
        String type = operate.getType();
        switch (type) {
            case "new":
                // a form starts a new record; a list opens its entity's form on one (ListView.newData)
                view.newData();
                return;
            case "modify":
                if (selected == null || selected.isEmpty()) {
                    result.addError("请选择要执行操作的数据。");
                } else {
                    view.showForm(formOf(view, selected.get(0).getPrimaryKeyValue()));
                }
                return;
            case "close":
                view.close();
                return;
            case "donothing":
                return;
            case "refresh":
                view.refresh();
                return;
            case "newentry":
                view.getModel().createNewEntryRow(def.getString("entry"));
                return;
            case "deleteentry":
                view.deleteEntryRow(def.getString("entry"));
                return;
            case "view":
                // the list's selected record opens in view status
                if (selected != null && !selected.isEmpty()) {
                    BillShowParameter show = formOf(view, selected.get(0).getPrimaryKeyValue());
                    show.setStatus(OperationStatus.VIEW);
                    view.showForm(show);
                }
                return;
            default:
                break;
        }
        boolean list = view instanceof ListView;
        boolean save = "save".equals(type) || "submit".equals(type);
        List<ExtendedDataEntity> valid = new ArrayList<>();
        if (list) {
            for (ListSelectedRow row : selected) {
                valid.add(new ExtendedDataEntity(Store.loadSingle(row.getPrimaryKeyValue(), view.getEntityId())));
            }
            if (valid.isEmpty()) {
                result.addError("请选择要执行操作的数据。");
                return;
            }
        } else {
            if (save) {
                view.checkRequired(result);
                if (!result.isSuccess()) {
                    return;
                }
                Store.assignPk(view.getModel().getDataEntity(true));
            }
            valid.add(new ExtendedDataEntity(view.getModel().getDataEntity(true)));
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        if (def.getJSONArray("plugins") != null) {
            for (String className : def.getJSONArray("plugins").toJavaList(String.class)) {
                try {
                    plugins.add((AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create operation plug-in " + className, e);
                }
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operate.getOperateKey(), valid);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            return;
        }
        DynamicObject[] entities = new DynamicObject[valid.size()];
        for (int i = 0; i < entities.length; i++) {
            entities[i] = valid.get(i).getDataEntity();
        }
        // Only onPreparePropertys, beforeExecuteOperationTransaction and beginOperationTransaction
        // reach the plug-ins here; the platform also calls endOperationTransaction and
        // afterExecuteOperationTransaction.
        TXHandle tx = TX.requiresNew();
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operate.getOperateKey(), entities);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(begin);
            }
            if (begin.isCancelOperation()) {
                tx.markRollback();
                result.setSuccess(false);
                return;
            }
            for (DynamicObject obj : entities) {
                if (save) {
                    Store.save(obj);
                } else if ("delete".equals(type)) {
                    Store.delete(view.getEntityId(), new Object[]{obj.getPkValue()});
                } else if (("enable".equals(type) || "disable".equals(type)) && obj.containsProperty("enable")) {
                    // a basedata's enable and disable operations set its enable field
                    obj.set("enable", "enable".equals(type) ? "1" : "0");
                    Store.save(obj);
                }
                result.getSuccessPkIds().add(obj.getPkValue());
                result.getBillNos().put(obj.getPkValue(), obj.containsProperty("number") ? obj.getString("number") : null);
            }
        } catch (RuntimeException e) {
            tx.markRollback();
            result.addError(e.getMessage());
            return;
        } finally {
            tx.close();
        }
        Journal.add(operate.getOperateKey() + " " + view.getEntityId() + " " + result.getSuccessPkIds());
        if (list) {
            view.showSuccessNotification(operate.getOperateName() + "成功");
            ((ListView) view).setRefreshAfterOperation();
        } else if (save) {
            view.showSuccessNotification("保存成功");
        } else if ("delete".equals(type)) {
            view.showSuccessNotification("删除成功");
            view.newData();
        } else {
            view.showSuccessNotification(operate.getOperateName() + "成功");
        }
    }
}
