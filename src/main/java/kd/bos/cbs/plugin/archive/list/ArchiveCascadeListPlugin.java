/*
 * Guards operations on the tree list of archive cascade configurations, where each node names an
 * entity and may have a parent node. Opening the form first passes a license check for the archive
 * group. beforeItemClick stores the selected non-root node id in the page cache, and
 * beforeDoOperation reads it back for "new", so the check sees the node chosen before the toolbar
 * click. Deletes are refused when the entity already has an archive rule, or when its cascade root
 * has an enabled one. Adding a child is refused under a level-3 node or under a root with an
 * enabled rule.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.archive.config.AccountEnable;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveBillConfigUtils;
import kd.bos.cbs.plugin.tools.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** 
 * @Description: 归档级联配置--列表界面插件
 */
public class ArchiveCascadeListPlugin extends TemplateTreePlugin implements ArchiveConstant{

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Runs after the base setup; what happens when the "CBS_ARCHIVE" group is not licensed is
        // decided inside LicenseUtils.
        LicenseUtils.checkPerformGroup(e,"CBS_ARCHIVE");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        IFormView view = this.getView();
        String operateKey = formOperate.getOperateKey();
        // Same gate as the other archive list plugins: edit-type keys are cancelled when archiving
        // is disabled, and the return skips the checks below.
        if (("modify".equals(operateKey) || "new".equals(operateKey) || "disable".equals(operateKey) ||
                "enable".equals(operateKey) || "execute".equals(operateKey)) && !AccountEnable.isEnable()) {
            this.getView().showTipNotification(ResManager.loadKDString("归档功能未启用。", "ArchiveDataBaseTreeListPlugin_6", "bos-cbs-plugin"));
            args.setCancel(true);
            return;
        }

        // Exact, case-sensitive match on the delete key.
        if (Objects.equals("delete", formOperate.getOperateKey())) {
            ListSelectedRowCollection selectedRowList = args.getListSelectedData();
            // Rows are checked in selection order; the first blocked row shows its tip, cancels
            // the whole delete and leaves later rows unchecked.
            for (ListSelectedRow selectedRow : selectedRowList) {
                DynamicObject curBill = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), "bos_cbs_archi_cascade");
                // 1. 若单据已配置归档规则，则提示：单据[%s]已配置归档规则，请先删除该单据的归档规则
                String entityNumber = curBill.getString("entitynumber");
                if (ArchiveBillConfigUtils.existsArchiveConfig(entityNumber)) {
                    view.showTipNotification(ResManager.loadKDString("单据[%s]已配置归档规则，请先删除该单据的归档规则。",
                            "ArchiveCascadeListPlugin_0", "bos-cbs-plugin", entityNumber));
                    args.setCancel(true);
                    return;
                }
                // 2. 若根单据已配置且启用归档规则，则提示：根单据[%s]已配置启用归档规则，请先禁用根单据的归档规则。
                DynamicObject parentBill = curBill.getDynamicObject("parent");
                // A node without a parent is itself a root, so only its own rule, checked above,
                // applies and the loop moves to the next row.
                if (!Objects.nonNull(parentBill)) {
                    continue;
                }
                // The walk to the root starts from the parent's id, whose primary key is cast to
                // Long.
                DynamicObject rootBill = ArchiveBillConfigUtils.getCascadeRootBill((Long) parentBill.getPkValue());
                String rootEntityNumber = rootBill.getString("entitynumber");
                if (ArchiveBillConfigUtils.existsAndEnableArchiveConfig(rootEntityNumber)) {
                    view.showTipNotification(ResManager.loadKDString("根单据[%s]已配置启用归档规则，请先禁用根单据的归档规则。",
                            "ArchiveCascadeListPlugin_1", "bos-cbs-plugin", rootEntityNumber));
                    args.setCancel(true);
                    return;
                }
            }
        } else if (Objects.equals("new", formOperate.getOperateKey())) {
            // Filled by beforeItemClick; an empty value means no node or the tree root was
            // selected, and then a new configuration is allowed without these checks.
            String currentNodeId = this.getPageCache().get("currentNodeId");
            if (StringUtils.isEmpty(currentNodeId)) {
                return;
            }
            // 1. 若当前单据为三级，则提示：单据归档级联配置最多三级。
            DynamicObject currentBill = BusinessDataServiceHelper.loadSingle(currentNodeId, "bos_cbs_archi_cascade");
            // Level 3 is the deepest allowed, so a node at that level cannot take a child.
            if (currentBill.getInt("level") == 3) {
                view.showTipNotification(ResManager.loadKDString("单据归档级联配置最多三级。",
                        "ArchiveCascadeListPlugin_2", "bos-cbs-plugin"));
                args.setCancel(true);
                return;
            }
            // 2. 若当前根单据已配置且启用归档规则，则提示：根单据已配置启用归档规则，请先禁用根单据的归档规则。
            DynamicObject rootBill = ArchiveBillConfigUtils.getCascadeRootBill(Long.parseLong(currentNodeId));
            String rootEntityNumber = rootBill.getString("entitynumber");
            if (ArchiveBillConfigUtils.existsAndEnableArchiveConfig(rootEntityNumber)) {
                view.showTipNotification(ResManager.loadKDString("根单据已配置启用归档规则，请先禁用根单据的归档规则再添加子单据。",
                        "ArchiveCascadeListPlugin_3", "bos-cbs-plugin"));
                // No return is needed because this is the last check.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Runs before the toolbar item's operation, so the cached node id is current when
        // beforeDoOperation reads it.
        ITreeModel treeModel = this.getTreeModel();
        String currentNodeId = (String) treeModel.getCurrentNodeId();
        String rootId = treeModel.getRoot().getId();
        // With no selection, or with the root selected, null is stored, which later reads as empty
        // and skips the checks for new.
        if (StringUtils.isNotEmpty(currentNodeId) && !Objects.equals(rootId, currentNodeId)) {
            this.getPageCache().put("currentNodeId", currentNodeId);
        } else {
            this.getPageCache().put("currentNodeId", null);
        }
        super.beforeItemClick(evt);
    }

}
