/*
 * Grants the data-archiving permission items during a platform upgrade. A static table of rows is
 * handed to PermissionServiceHelper.appendPermItemAuthUpgrade, and the PermResult it returns
 * decides whether the UpgradeResult reports success. Text the helper writes into a StringBuilder
 * becomes the error info on failure. Any exception is logged and rethrown as a KDBizException that
 * carries the stack trace from the inherited printMyStatckTrace.
 */
package kd.bos.cbs.plugin.sharding.scriptplugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The type 追加“数据归档”的权限-升级程序
 */
public class AppendArchiPermItemUpgradeService extends PermUpgradeService implements IUpgradeService {//NOSONAR

    private static Log logger = LogFactory.getLog(AppendArchiPermItemUpgradeService.class);

    /**
     * 权限项升级数据
     */
    private static List<Object[]> oldEntPerItem2NewMapList =
            Arrays.asList(
                    new Object[]{"bos_cbs_archi_billset", "47150e89000000ac", "bos_cbs_archi_billset", "47156aff000000ac", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    new Object[]{"bos_cbs_archi_sync", "47150e89000000ac", "bos_cbs_archi_sync", "47156aff000000ac", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    new Object[]{"bos_cbs_archi_config", "47150e89000000ac", "bos_cbs_archi_config", "47156aff000000ac", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    new Object[]{"bos_cbs_archi_clean", "47150e89000000ac", "bos_cbs_archi_clean", "47156aff000000ac", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    new Object[]{"bos_cbs_archi_log", "47150e89000000ac", "bos_cbs_archi_log", "4715e1f1000000ac", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    new Object[]{}
            );


    ///////////////////////////////////////////////////////////////////////////
    // 接口处理
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 追加“数据归档”的权限-升级程序
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Project key given as the third argument of every ResManager.loadKDString call below; the
        // localized texts are looked up under it.
        final String SYSTEM_TYPE = "bos-mservice-permission";
        // The level is set to warning before the try, so a returned result carries warning whether
        // the helper succeeds or fails.
        UpgradeResult result = new UpgradeResult();
        //日志返回格式：信息、警告或错误
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("【追加“数据归档”的权限-升级程序】升级开始", "AppendArchiPermItemUpgradeService_0", SYSTEM_TYPE));
            // 服务端模式
            StringBuilder processInfo = new StringBuilder();
            // Passes the whole static list at once. Each row holds two entity-number and item-id
            // pairs followed by a Long array of admin entry ids, and the helper appends progress
            // or diagnostic text to processInfo.
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, processInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                // The collected text is copied out only on failure; on success processInfo is
                // dropped.
                result.setErrorInfo(processInfo.toString());
            }
            result.setLog(ResManager.loadKDString("【追加“数据归档”的权限-升级程序】升级完毕", "AppendArchiPermItemUpgradeService_1", SYSTEM_TYPE));
        } catch (Exception e) {
            // These values never reach the caller, because the catch block ends by throwing; only
            // the log entry and the thrown message remain.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            // 【追加“数据归档”的权限-升级程序】升级出现异常
            String errorInfo = ResManager.loadKDString("【追加“数据归档”的权限-升级程序】升级出现异常", "AppendArchiPermItemUpgradeService_2", SYSTEM_TYPE);
            logger.error(errorInfo, e);
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
        return result;
    }

}
