/*
 * Edit-form logic for a sharding statistics record that is tied to one referenced entity. When the
 * entitynumber field changes, it looks for an existing row in bos_cbs_shard_statistic with the
 * same entity number; if one exists it clears the field and shows a message, and if the lookup
 * throws it shows a different message. The bar_statistic toolbar button stops unless the record is
 * saved, and also stops if the entity's shard config is enabled while XDB is off; otherwise it
 * runs the statistics for the entity and the current primary key. The button then refreshes the
 * form.
 */
package kd.bos.cbs.plugin.statistics.plugin.edit;

import java.util.EventObject;

import kd.bos.cbs.plugin.statistics.common.Constant.StatisticConst;
import kd.bos.cbs.plugin.statistics.common.entity.StatisticsEntity;
import kd.bos.cbs.plugin.statistics.common.util.XDBStatisticsHelper;
import kd.bos.cbs.plugin.statistics.service.StatisticsEntityService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.repository.ShardConfigRepository;

/**
 * 统计表单编辑插件
 *
 */
public class XDBStatisticsEditPlugin extends AbstractFormPlugin implements StatisticConst {

    /**
     * One ORM instance per plugin, used only for the duplicate check in propertyChanged.
     */
    private final ORM orm = ORM.create();

    @Override
    public void registerListener(EventObject e) {
        // Without this registration itemClick never receives the bar_statistic key from the
        // toolbarap toolbar.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        if ("entitynumber".equals(property)) {
            IDataModel model = getModel();
            DynamicObject baseEntity = (DynamicObject) model.getValue("entitynumber");
            if (baseEntity != null) {
                // The entity's number comes from whatever property the referenced type declares as
                // its number, not from a fixed field.
                RefEntityType rdType = (RefEntityType) baseEntity.getDataEntityType();
                String number = baseEntity.getString(rdType.getNumberProperty());
                try {
                    // Matches on entity number alone, so a row for this entity anywhere in the
                    // table counts as a duplicate.
                    boolean exists = orm.exists("bos_cbs_shard_statistic", new QFilter[]{new QFilter("entitynumber", "=", number)});
                    if (exists) {
                        // Clearing the field leaves the form without an entity; a change event for
                        // the empty value falls through the null check above.
                        model.setValue("entitynumber", null);
                        this.getView().showMessage(ResManager.loadKDString("表单已存在。", "XDBStatisticsEditPlugin_0", "bos-cbs-plugin", new Object[0]));
                    }
                } catch (Exception exception) {
                    // Any failure of the existence query lands here, and the chosen entity is
                    // kept.
                    this.getView().showMessage(ResManager.loadKDString("检查元数据与代码版本是否一致。", "XDBStatisticsEditPlugin_1", "bos-cbs-plugin", new Object[0]));
                }
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        IDataModel model = getModel();
        String itemKey = evt.getItemKey();
        if ("bar_statistic".equals(itemKey)) {
            DynamicObject baseEntity = (DynamicObject) model.getValue("entitynumber");
            if (baseEntity != null) {
                RefEntityType rdType = (RefEntityType) baseEntity.getDataEntityType();
                String number = baseEntity.getString(rdType.getNumberProperty());
                // The service is expected to return an object even when nothing matches; a null
                // entity number on it means no saved statistics row exists yet.
                StatisticsEntity statisticsEntity = StatisticsEntityService.get().queryStatisticsByEntityNumber(number);
                if (statisticsEntity.getEntityNumber() == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存表单。", "XDBStatisticsEditPlugin_2", "bos-cbs-plugin", new Object[0]));
                    return;
                }
                // With no config, or with a status other than ENABLE, the XDB switch is not
                // checked and the statistics run.
                ShardConfigEntity configEntity = ShardConfigRepository.get().loadConfig(number);
                if (configEntity != null) {
                    String configStatus = configEntity.getConfigstatus().getKey();
                    boolean configEnable = configStatus != null && ShardConfigStatusEnum.ENABLE.getKey().equals(configStatus);
                    if (configEnable && !DB.isXDBEnable()) {
                        this.getView().showTipNotification(ResManager.loadKDString("表单已启用分片，请先开启分片配置。", "XDBStatisticsEditPlugin_3", "bos-cbs-plugin", new Object[0]));
                        return;
                    }
                }
                // Passing the current record's primary key lets the helper tie the results to this
                // statistics record.
                XDBStatisticsHelper.statisticsEntityNumber(number, model.getDataEntity().getPkValue());
            }
            // Runs for every bar_statistic click that gets past the early returns, including when
            // no entity is selected.
            this.getView().invokeOperation("refresh");
        }
    }
}
