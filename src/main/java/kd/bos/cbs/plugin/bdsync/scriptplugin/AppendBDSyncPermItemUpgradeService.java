/*
 * Runs as an upgrade step after the SQL script and hands the permission service the permission
 * item mappings held in the static list, to be appended to the authorization data. A successful
 * helper result marks the upgrade successful. A failed result copies the helper's collected
 * process text into the error info. Any exception is logged and rethrown as a business exception
 * carrying the stack trace text.
 */
package kd.bos.cbs.plugin.bdsync.scriptplugin;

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

public class AppendBDSyncPermItemUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(AppendBDSyncPermItemUpgradeService.class);

    // 待追加的权限项映射
    private static List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
            new Object[] {"cbs_bdsync_config", "47156aff000000ac", "cbs_bdsync_config", "1ZKZZZCHXM4F", new Long[] {PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
            new Object[0]
    );

    /**
     * Builds the result the upgrade framework reads; the version, iteration, database and file
     * arguments are not used.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                   String sqlFileName) {
        String SYSTEM_TYPE = "bos-mservice-permission";
        UpgradeResult result = new UpgradeResult();
        // The level is set to warning before any work, so every returned result carries it whether
        // or not it succeeded.
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("【追加“基础资料同步”的权限-升级程序】升级开始。", "AppendBDSyncPermItemUpgradeService_0", SYSTEM_TYPE));
            // 升级流程，输出错误日志
            StringBuilder processInfo = new StringBuilder();
            // 追加权限项
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, processInfo);
            // 处理返回值
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                // processInfo is passed into the helper and filled there, so its text only exists
                // after the append call.
                result.setErrorInfo(processInfo.toString());
            }
            result.setLog(ResManager.loadKDString("【追加“基础资料同步”的权限-升级程序】升级完毕。", "AppendBDSyncPermItemUpgradeService_1", SYSTEM_TYPE));
            return result;
        } catch (Exception e) {
            // The result is filled in before the throw, but the method exits through the exception
            // and this result is not returned.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("【追加“基础资料同步”的权限-升级程序】升级出现异常。", "AppendBDSyncPermItemUpgradeService_2", SYSTEM_TYPE);
            logger.error(errorInfo, e);
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }
}
