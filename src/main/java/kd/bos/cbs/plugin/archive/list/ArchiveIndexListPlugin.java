/*
 * Checks the "CBS_ARCHIVE" license group before the archive index list opens. Before an operation
 * runs, it blocks modify, new, disable, enable and execute while archiving is disabled. Delete is
 * refused if any selected index record belongs to an entity that already has an archive index
 * table.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.EventObject;
import java.util.Iterator;
import java.util.Objects;

import kd.bos.archive.config.AccountEnable;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveBillConfigUtils;
import kd.bos.cbs.plugin.tools.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 归档索引表列表界面
 */
public class ArchiveIndexListPlugin extends AbstractListPlugin implements ArchiveConstant {

	
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseUtils.checkPerformGroup(e, "CBS_ARCHIVE");
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	// The base handling runs first, so the checks below can still cancel the operation after
    	// it.
    	super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        IFormView view = this.getView();
		String operateKey = formOperate.getOperateKey();
		// Each listed operation is cancelled with a tip while archiving is disabled; other
		// operations pass this guard.
		if (("modify".equals(operateKey)||
			"new".equals(operateKey)||
			"disable".equals(operateKey)||
			"enable".equals(operateKey)||
			"execute".equals(operateKey))&& !AccountEnable.isEnable()) {
			getView().showTipNotification(ResManager.loadKDString("归档功能未启用。", "ArchiveDataBaseTreeListPlugin_6", "bos-cbs-plugin", new Object[0]));
			args.setCancel(true);
			return;
		}
        // Each selected record is loaded in turn. The first one whose entity already has an index
        // table cancels the whole delete, so no selected row is removed.
        if (Objects.equals("delete", formOperate.getOperateKey())) {
        	ListSelectedRowCollection selectedRowList = args.getListSelectedData();
			Iterator iterator = selectedRowList.iterator();
			while (iterator.hasNext()) {
				ListSelectedRow selectedRow = (ListSelectedRow) iterator.next();
				// The full index record is loaded by primary key to read the entity number it
				// belongs to.
				DynamicObject curBill = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), "bos_cbs_archi_index");
				// 存在索引表不让删除
				String entityNumber = curBill.getString("entitynumber");
				// The message names the blocking entity number through the %s placeholder.
				if (ArchiveBillConfigUtils.existsApkTable(entityNumber)) {
					view.showMessage(ResManager.loadKDString("单据[%s]已存在归档索引表，不能删除。", "ArchiveIndexListPlugin_0", "bos-cbs-plugin", new Object[]{entityNumber}));

					args.setCancel(true);
					return;
				}
			}
        }
    }
}
