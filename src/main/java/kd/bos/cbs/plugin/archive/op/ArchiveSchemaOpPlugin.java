/*
 * Runs inside the delete operation's transaction and, for each deleted archive schema that names a
 * schedule plan, removes that schedule, its job and the matching archive-schedule template row.
 * The scheduleplanid field is added in the prepare step so it can be read from each entity during
 * the transaction.
 */
package kd.bos.cbs.plugin.archive.op;

import java.util.List;
import java.util.Objects;

import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class ArchiveSchemaOpPlugin extends AbstractOperationServicePlugIn implements ArchiveConstant {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Adds scheduleplanid to the loaded fields because beginOperationTransaction reads it from
        // each entity.
        fieldKeys.add("scheduleplanid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 删除定时任务
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the delete operation starts this cleanup, and any other operation key leaves the
        // schedule records alone.
        if ("delete".equals(operationKey)) {
            for (DynamicObject dataEntity: dataEntities) {
                Object scheduleId = dataEntity.get("scheduleplanid");
                // Schemas with no schedule plan (a null or blank id) are skipped.
                if (StringUtils.isNotBlank(scheduleId)) {
                    // The schedule's job id is read before the schedule is deleted, because the
                    // lookup by id could not find it afterwards.
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("sch_schedule", "job",
                            new QFilter("id", "=", scheduleId).toArray());
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sch_schedule"), new Object[]{scheduleId});
                    if (Objects.nonNull(dynamicObject)) {
                        // If the schedule row was not found, no job id is known and only the
                        // schedule delete is attempted.
                        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sch_job"), new Object[]{dynamicObject.get("job")});
                    }
                    // The template row is matched by schplanid rather than by id, and only the id
                    // of the first match is deleted.
                    DynamicObject archiSchTplInfo = QueryServiceHelper.queryOne("bos_cbs_archi_sch", "id", new QFilter("schplanid", "=", scheduleId).toArray());
                    if (Objects.nonNull(archiSchTplInfo)) {
                        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bos_cbs_archi_sch"), new Object[]{archiSchTplInfo.get("id")});
                    }
                }
            }
        }

    }

}
