/*
 * Grants the sharding-configuration permission items during a platform upgrade. Five rows give
 * bos_cbs_shard_config each of its item ids against the same source item id, and one row does the
 * same for bos_cbs_shard_metric. The list goes to
 * PermissionServiceHelper.appendPermItemAuthUpgrade, and its PermResult sets the UpgradeResult's
 * success flag. Helper text gathered in a StringBuilder becomes the error info on failure, and
 * exceptions are logged and rethrown as KDBizException with the inherited printMyStatckTrace
 * output.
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
 * The type 追加“分片配置”的权限-升级程序
 */
public class AppendShardConfigPermItemUpgradeService extends PermUpgradeService implements IUpgradeService {//NOSONAR

    private static Log logger = LogFactory.getLog(AppendShardConfigPermItemUpgradeService.class);

    /**
     * 权限项升级数据
     */
    private static List<Object[]> oldEntPerItem2NewMapList =
            Arrays.asList(
                    new Object[]{"bos_cbs_shard_config", "47150e89000000ac", "bos_cbs_shard_config", "3E9DDG0OTOPX", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    new Object[]{"bos_cbs_shard_config", "47150e89000000ac", "bos_cbs_shard_config", "3E9JAL7CS1BN", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    new Object[]{"bos_cbs_shard_config", "47150e89000000ac", "bos_cbs_shard_config", "3E9JCSIOIO7Z", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    new Object[]{"bos_cbs_shard_config", "47150e89000000ac", "bos_cbs_shard_config", "3E9JFD1KT9TH", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    new Object[]{"bos_cbs_shard_config", "47150e89000000ac", "bos_cbs_shard_config", "3E9JIQ6MOQVT", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    new Object[]{"bos_cbs_shard_metric", "47150e89000000ac", "bos_cbs_shard_metric", "4715e1f1000000ac", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    new Object[]{}
            );


    ///////////////////////////////////////////////////////////////////////////
    // 接口处理
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 追加“分片配置”的权限-升级程序
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Project key given to each ResManager.loadKDString call; the resource keys ending in _0,
        // _1 and _2 are looked up under it.
        final String SYSTEM_TYPE = "bos-mservice-permission";
        // The result starts at warning level and keeps it whether the helper succeeds or fails.
        UpgradeResult result = new UpgradeResult();
        //日志返回格式：信息、警告或错误
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("【追加“分片配置”的权限-升级程序】升级开始。", "AppendShardConfigPermItemUpgradeService_0", SYSTEM_TYPE));
            // 服务端模式
            StringBuilder processInfo = new StringBuilder();
            // The helper receives every row at once, so all grants are handled in one call;
            // processInfo collects its progress and diagnostic text.
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, processInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                // Only a failed PermResult copies the collected text out; a successful run returns
                // without it.
                result.setErrorInfo(processInfo.toString());
            }
            result.setLog(ResManager.loadKDString("【追加“分片配置”的权限-升级程序】升级完毕。", "AppendShardConfigPermItemUpgradeService_1", SYSTEM_TYPE));
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            // 【追加“分片配置”的权限-升级程序】升级出现异常。
            String errorInfo = ResManager.loadKDString("【追加“分片配置”的权限-升级程序】升级出现异常。", "AppendShardConfigPermItemUpgradeService_2", SYSTEM_TYPE);
            logger.error(errorInfo, e);
            // Throwing here discards the result built above, so callers see only the
            // KDBizException, whose message joins the localized text and the stack trace.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
        return result;
    }

}
