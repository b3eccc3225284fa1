/*
 * Handles hyperlink clicks in a list of archived base-data records by opening the archived
 * entity's own list in a new main tab. For either of two link fields it looks up the clicked row's
 * archive record by id and reads the target entity number from it. The "archiveroute" link also
 * attaches a custom list plugin, sets the entity's display name as the caption, and passes the
 * record id, entity number and archive route as custom parameters. The "entitynumber_number" link
 * opens the plain list. Every click, matched or not, then has its default handling cancelled.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.Objects;

import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 基础数据归档列表界面
 */
public class ArchiveBaseDataListPlugin extends AbstractListPlugin implements ArchiveConstant {
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs hyperLinkClickArgs) {
        // The field name picks the branch; any other field skips both branches and only reaches
        // the cancel at the end.
        String fieldName = hyperLinkClickArgs.getFieldName();
        BillList billList = this.getControl("billlistap");
        // The selected row is read once before branching; when it is null neither branch opens a
        // form, but the click is still cancelled.
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        if ("archiveroute".equals(fieldName)) {
            if (Objects.nonNull(currentSelectedRowInfo)) {
                Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
                // Only two columns are fetched, filtered by the row's primary key.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_cbs_archi_basedata", "entitynumber,archiveroute", new QFilter("id", "=", primaryKeyValue).toArray());
                String entityNumber = dynamicObject.getString("entitynumber");
                // The archived entity's metadata supplies the caption for the new tab.
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                ListShowParameter lsp = new ListShowParameter();
                // The plugin is attached by class name so that the opened list can act on the
                // custom parameters added below.
                lsp.addCustPlugin("kd.bos.cbs.plugin.archive.list.AntiArchivingTemplateBDListPlugin");
                lsp.setBillFormId(entityNumber);
                lsp.setCaption(dataEntityType.getDisplayName().toString());
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                lsp.getCustomParams().put("id", primaryKeyValue);
                lsp.getCustomParams().put("entityNumber", entityNumber);
                lsp.getCustomParams().put("archiveRoute",dynamicObject.getString("archiveroute"));
                this.getView().showForm(lsp);
            }

        } else if ("entitynumber_number".equals(fieldName)) {
            if (Objects.nonNull(currentSelectedRowInfo)) {
                Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
                // Same lookup as above, but only the entity number is used: no caption, plugin or
                // parameters are set, so the list opens with its defaults.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_cbs_archi_basedata", "entitynumber,archiveroute", new QFilter("id", "=", primaryKeyValue).toArray());
                String entityNumber = dynamicObject.getString("entitynumber");
                ListShowParameter lsp = new ListShowParameter();
                lsp.setBillFormId(entityNumber);
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(lsp);
            }
        }
        // Cancelling stops the platform's own hyperlink action, so only a form opened here
        // appears.
        hyperLinkClickArgs.setCancel(true);
    }
}
