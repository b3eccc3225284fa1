/*
 * Records app operation log entries after save, enable, disable or delete runs on a form or list.
 * The description is prefixed with the form name, the current user and the local IP. One
 * AppLogInfo is built per successfully processed primary key, and all of them are sent in one
 * batch. The app id comes from the show parameter's app metadata, falling back to a lookup by bill
 * form id.
 */
package kd.bos.cbs.plugin.archive.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.api.BizAppService;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.OpFieldValueReader;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.util.NetAddressUtils;

public class ArchiveOperateLog implements ArchiveConstant {
    /**
     * Read once, when the class loads, and reused in every message.
     */
    private static String ip = NetAddressUtils.getLocalIpAddress();

    public static void insertOperateLog(AfterDoOperationEventArgs afterDoOperationEventArgs,
                                        String formNumber, String formName, String opDesc,
                                        IFormView view, boolean fromList) {

        boolean insert = false;
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(operateKey) || "enable".equals(operateKey)
                || "disable".equals(operateKey) || "delete".equals(operateKey)) {
            insert = true;
        }

        // From a list, any of the four operations is logged whatever the overall result. From a
        // form, it is logged only when the result is successful. In both cases writeLog covers
        // only the successful keys.
        if (fromList ? insert : (insert && afterDoOperationEventArgs.getOperationResult().isSuccess())) {
            opDesc = "The form '" + formName + "' has been operated by " + RequestContext.get().getUserName() + " on machine:" + ip + ".\nDetail:\n" + opDesc;
            writeLog(afterDoOperationEventArgs, view, formNumber, opDesc);
        }
    }

    private static void writeLog(AfterDoOperationEventArgs afterDoOperationEventArgs, IFormView view, String formNumber,
                                 String msg) {
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();

        ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);

        OpFieldValueReader fieldValueReader = OpFieldValueReader.get(view);
        List<AppLogInfo> appLogInfoList = new ArrayList<>(10);

        // A key with a null or 0 main org falls back to the request's org in buildLogInfo.
        for (Object pkValue : opResult.getSuccessPkIds()) {
            AppLogInfo logInfo = buildLogInfo(msg, fieldValueReader.getMainOrg(pkValue), formOperate.getOperateName().toString(), formNumber, view);
            appLogInfoList.add(logInfo);
        }

        // When no key succeeded, the list is empty and no batch call is made.
        if (!appLogInfoList.isEmpty()) {
            logService.addBatchLog(appLogInfoList);
        }
    }

    private static AppLogInfo buildLogInfo(String msg, Long orgId, String operateName, String formNumber, IFormView view) {
        AppLogInfo logInfo = new AppLogInfo();

        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));

        String appNumber = view.getFormShowParameter().getAppId();
        // The id starts as a single space, which isBlank treats as blank. So the fallback below
        // runs unless the app metadata supplied a non-blank id.
        String appId = " ";
        if (StringUtils.isNotEmpty(appNumber)) {

            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);

            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }

        if (StringUtils.isBlank(appId)) {
            BizAppService bizAppService = (BizAppService) ServiceFactory.getService(BizAppService.class);
            String billFormId = null;

            // A list view uses its bill form id and a bill view uses its form id. Any other show
            // parameter leaves billFormId null, so the app id stays " ".
            if (view.getFormShowParameter() instanceof ListShowParameter) {

                ListShowParameter param = (ListShowParameter) view.getFormShowParameter();
                billFormId = param.getBillFormId();
            } else if (view.getFormShowParameter() instanceof BillShowParameter) {

                BillShowParameter param = (BillShowParameter) view.getFormShowParameter();
                billFormId = param.getFormId();
            }
            if (StringUtils.isNotBlank(billFormId)) {

                appId = bizAppService.getAppIdByFormNum(billFormId);
            }
        }

        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(formNumber);

        // A null org id or 0 means no main org was read for the key, so the current request org is
        // used instead.
        if (orgId != null && 0L != orgId.longValue()) {

            logInfo.setOrgID(orgId);
        } else {

            logInfo.setOrgID(RequestContext.get().getOrgId());
        }

        TimeService timeService = new TimeService();
        logInfo.setOpTime(timeService.getCurrentSystemTime());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(operateName);
        logInfo.setOpDescription(msg);

        return logInfo;
    }
}
