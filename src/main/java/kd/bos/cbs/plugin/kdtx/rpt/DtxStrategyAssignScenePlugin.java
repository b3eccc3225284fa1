/*
 * Lets a user choose which transaction scenes a retry strategy is assigned to, and stores the
 * change as inserts and deletes of scene-type rows in t_cbs_dtx_retry_assign. When the form opens,
 * afterCreateNewData turns the opener's semicolon-separated scene codes into scene ids, preloads
 * them into the scenes field and keeps them in the page cache as oldSceneIds. On btnok, click
 * compares that cached list with the current selection to split it into ids to delete and ids to
 * insert, and stops the save if any new scene already has an assignment. doOperator then applies
 * both lists in one new transaction. On success the change is logged and reported on the parent
 * view, the parent is refreshed and this form closes.
 */
package kd.bos.cbs.plugin.kdtx.rpt;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.cbs.plugin.tools.OperationLogUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.kdtx.common.constant.AssignType;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DtxStrategyAssignScenePlugin extends AbstractFormPlugin {

    private static final Log LOG = LogFactory.getLog(DtxStrategyAssignScenePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, and click acts only on that key.
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //view已打开
        String code = (String) this.getView().getFormShowParameter().getCustomParam("strategy_code");
        // assign_target is either scene codes joined by ';' or the localized unassigned label,
        // which is compared against below so the label is never looked up as a scene code.
        String scenes = (String) this.getView().getFormShowParameter().getCustomParam("assign_target");
        String initDesc = BosRes.get("bos-cbs-plugin", "DTXTxCompensateListPlugin_14", "未分配");
        //加载已分配过的场景
        if (StringUtils.isNotEmpty(scenes) && !initDesc.equals(scenes)) {
            //分号分隔
            String sceneIds = getAssignedScenes(scenes);
            // getAssignedScenes returns ids, not codes. If no code matches a row, it returns an
            // empty string, and no scene is preloaded.
            if (StringUtils.isNotEmpty(sceneIds)) {
                // The multi-select field is set from an array of Long scene ids built by
                // toObjectArray.
                getModel().setValue("scenes", toObjectArray(sceneIds));
            }
            //缓存已分配过的场景，方便后续删改操作
            getView().getPageCache().put("oldSceneIds",sceneIds);
        }
        //策略码
        getModel().setValue("strategy_code", code);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if(StringUtils.equals("btnok",source.getKey())){
            String strategyCode= (String) this.getModel().getValue("strategy_code");
            // getStrategyId answers 0 when no strategy row has this code, and that case is
            // reported as a data error.
            long strategyId=getStrategyId(strategyCode);
            if(strategyId==0){
                this.getView().showErrorNotification(
                        ResManager.loadKDString(
                                "数据错误，策略编码[%s]不存在，请联系管理员。",
                                "DTXTxCompensateListPlugin_10",
                                "bos-cbs-plugin", new Object[]{strategyCode}));
                return;
            }
            // Set only when the form opened with assigned scenes; when it is null or empty,
            // nothing is deleted and every selected scene counts as new.
            String oldSceneIdStr=getView().getPageCache().get("oldSceneIds");
            Long[] oldSceneIds=null;
            if(StringUtils.isNotEmpty(oldSceneIdStr)){
                 oldSceneIds=toLongArray(oldSceneIdStr);
            }
            //选中的场景
            MulBasedataDynamicObjectCollection mulBasedataDynamicObjectCollection = (MulBasedataDynamicObjectCollection) this
                    .getModel().getValue("scenes");
            List<Long> sceneIds =new ArrayList<>();
            Map<Long,String> newSceneIds=new HashMap<>();
            //删除分配的场景（oldSceneId not in newSceneIds）
            List<Long> deleteIds=new ArrayList<>();
            // 新增的场景
            List<Long> insertIds =new ArrayList<>();

            if (!mulBasedataDynamicObjectCollection.isEmpty()){
                for (DynamicObject dynamicObject : mulBasedataDynamicObjectCollection) {
                    DynamicObject basedataObj=(DynamicObject) dynamicObject.get("fbasedataid");
                    String sceneCode=(String) basedataObj.get("code");
                    long sceneId=(long) basedataObj.get("id");
                    // Keeping id to code lets the duplicate check below name a scene by its code.
                    newSceneIds.put(sceneId,sceneCode);
                    sceneIds.add(sceneId);
                }
                // Example: old ids {1,2,3} and selected {2,4} give deleteIds [1,3] and insertIds
                // [4]; scene 2 keeps its existing row.
                if(oldSceneIds!=null){
                    for(int i=0;i<oldSceneIds.length;i++){
                        if(!newSceneIds.containsKey(oldSceneIds[i])){
                            deleteIds.add(oldSceneIds[i]);
                        }
                    }
                }
                for(Long newSceneId:sceneIds){
                    boolean insert=true;
                    if(oldSceneIds!=null) {
                        for (int i = 0; i < oldSceneIds.length; i++) {
                            if (newSceneId.equals(oldSceneIds[i])) {
                                insert=false;
                                break;
                            }
                        }
                    }
                    if(insert){
                        insertIds.add(newSceneId);
                    }
                }
                //检查新分配的场景是否已经分配过了
                for(Long sceneId:insertIds){
                    // Only inserted ids are checked. The first one already assigned stops the
                    // whole save before anything is written.
                    if(alreadyAssign(sceneId)){
                        this.getView().showErrorNotification(ResManager.loadKDString(
                                        "场景[%s]已分配过策略，请勿重复分配。",
                                        "DTXTxCompensateListPlugin_11",
                                        "bos-cbs-plugin", new Object[]{newSceneIds.get(sceneId)}));
                        return;
                    }
                }
            }else{
                // An empty selection with previously assigned scenes removes all of them.
                if(oldSceneIds!=null && oldSceneIds.length!=0){
                    //没有选择任何值，说明是想全部取消分配
                    deleteIds.addAll(Arrays.asList(oldSceneIds));
                }
            }
            //分配操作（新增，删除）
            try {
                // Deletes and inserts commit or roll back together. On failure doOperator throws
                // with a localized message that is shown below, and the form stays open. The log
                // entry lists the inserted and deleted id lists.
                doOperator(strategyId,insertIds, deleteIds);
                //记录操作日志
                writeLog(String.format(ResManager.loadKDString("策略[%1$s]分配成功:分配至场景%2$s,场景%3$s取消分配。",
                        "DTXTxCompensateListPlugin_16", "bos-cbs-plugin", new Object[0]),strategyCode,insertIds,deleteIds));
            }catch (Exception e){
                LOG.error(e);
                this.getView().showErrorNotification(e.getMessage());
                return;
            }
            IFormView parentView=this.getView().getParentView();

            parentView.showSuccessNotification(
                    ResManager.loadKDString(
                            "分配成功。",
                            "DTXTxCompensateListPlugin_12",
                            "bos-cbs-plugin", new Object[0]));
            parentView.invokeOperation("refresh");
            //返回参数给父界面，由父界面刷新界面
            this.getView().sendFormAction(parentView);
            // Closing happens only after a successful save; every error path above returns first
            // and leaves the form open.
            this.getView().invokeOperation("close");
        }

    }



    /**
     * Runs in a new transaction: first the deletes, then the inserts, then the schedule-task
     * notification. Because the notification is inside the same try, a failure there also marks
     * the database changes for rollback. Any exception is rethrown wrapped with a localized
     * "assignment failed" message.
     */
    private void doOperator(long strategyId, List<Long> insertIds, List<Long> deleteIds) {
        try(TXHandle txHandle = TX.requiresNew()){
            try {
                //先删除
                batchDelete(strategyId,deleteIds);
                //再新增
                batchSave(strategyId,insertIds);
                //通知计划任务管理实例
                DtxCompensateStrategyNotifier.notifyScheduleTask(insertIds, deleteIds);
            }catch (Exception e){
                //事物回滚
                txHandle.markRollback();
                //向上抛,给前端提示操作结果
                throw new RuntimeException(
                        ResManager.loadKDString(
                                "分配失败,请重新保存。",
                                "DTXTxCompensateListPlugin_13",
                                "bos-cbs-plugin", new Object[0]),e);

            }
        }
    }

    /**
     * 生成操作日志
     */
    private void writeLog(String desc) {
        // The operation log entry carries the given description under the localized title for
        // assigning strategies to transaction scenes.
        AppLogInfo appLogInfo = OperationLogUtil.buildLogInfo(desc, 0L, BosRes.get("bos-cbs-plugin", "DTXTxCompensateListPlugin_15","策略分配给事务场景"), this.getView());
        OperationLogUtil.writeLog(Collections.singletonList(appLogInfo));
    }

    /**
     * Writes one scene-type row per scene id, each with a freshly generated fid. A null or empty
     * list writes nothing.
     */
    private void batchSave(long strategyId,List<Long> sceneIds) {
        if(sceneIds!=null && sceneIds.size()>0) {
            String insertSql = "insert into t_cbs_dtx_retry_assign(fid,fstrategy_id,ftarget_id,fassign_type) values(?,?,?,?)";
            List<Object[]> insertParamsList = new ArrayList<>(2);
            for (long sceneId : sceneIds) {
                insertParamsList.add(new Object[]{ID.genLongId(), strategyId, sceneId, AssignType.ASSIGN_SCENE.getCode()});
            }
            // All rows go in as one batch of the same parameterized statement.
            DB.executeBatch(DBRoute.basedata, insertSql, insertParamsList);
        }
    }

    /**
     * Removes only scene-type rows of this strategy for the given scene ids. Rows of other
     * strategies or other assignment types stay.
     */
    private void batchDelete(long strategyId,List<Long> sceneIds) {
        if(sceneIds!=null && sceneIds.size()>0) {
            String deleteSql = "delete from t_cbs_dtx_retry_assign where fassign_type=? and fstrategy_id=? and ftarget_id=?";
            List<Object[]> insertParamsList = new ArrayList<>(2);
            for (long sceneId : sceneIds) {
                insertParamsList.add(new Object[]{AssignType.ASSIGN_SCENE.getCode(), strategyId, sceneId});
            }
            DB.executeBatch(DBRoute.basedata, deleteSql, insertParamsList);
        }
    }
    /**
     * Returns the fid of the first row whose code matches, or 0 when none does.
     */
    private long getStrategyId(String strategyCode){
        return DB.query(DBRoute.basedata, "select fid from t_cbs_dtx_retry_strategy where fcode=?",
                new Object[]{strategyCode}, (rs)->{
                    if(rs.next()){
                        return rs.getLong(1);
                    }
                    return 0L;
                });
    }

    /**
     * Maps the ';'-separated codes to scene ids joined by ';'. Example: codes "A;B" matching ids
     * 11 and 12 give "11;12", in the order the database returns them. Codes with no row are
     * dropped, and no match at all gives "".
     */
    private String getAssignedScenes(String scenesCodes){
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid from t_cbs_dtx_tx_scenes where", new Object[0]);
        sql.appendIn("fcode",Arrays.asList(scenesCodes.split(";")));
        return DB.query(DBRoute.basedata, sql,rs2 -> {
            StringBuilder builder2=new StringBuilder();
            while (rs2.next()) {
                builder2.append(rs2.getLong(1)).append(";");
            }
            String ids = builder2.toString();
            // Drops the separator appended after the last id.
            if (ids.endsWith(";")) {
                ids = ids.substring(0, ids.length() - 1);
            }
            return ids;
        });
    }
    /**
     * Splits a ';'-joined id string into Longs. An empty string splits into one empty piece, which
     * parseLong rejects, so callers pass only non-empty strings.
     */
    private Object[] toObjectArray(String sceneIds){
        List<Long> list=new ArrayList<>(2);
        String[] ids=sceneIds.split(";");
        for(String id:ids){
            list.add(Long.parseLong(id));
        }
        return list.toArray();
    }

    /**
     * Same parsing as toObjectArray. The Long[] result is compared with equals and containsKey
     * against the selected ids.
     */
    private Long[] toLongArray(String sceneIds){
        List<Long> list=new ArrayList<>(2);
        String[] ids=sceneIds.split(";");
        for(String id:ids){
            list.add(Long.parseLong(id));
        }
        return list.toArray(new Long[list.size()]);
    }

    /**
     * True when any scene-type-0 assignment row exists for this scene, whichever strategy it
     * belongs to. ResultSet::next reports whether a first row exists.
     */
    private boolean alreadyAssign(long sceneId) {
        // 判断是否已经分配了策略
        String sql="select fid from t_cbs_dtx_retry_assign where ftarget_id = ? and fassign_type=0";
        return DB.query(DBRoute.basedata, sql,
                new Object[]{sceneId}, ResultSet::next);
    }
}
