/*
 * Writes operation records to the platform's log service for forms and lists.
 * insertSimpleOperateLog adds one record for an organisation the caller supplies. insertOperateLog
 * keeps only the reset and enable operations and adds the form name, user and host to the
 * description. It then hands off to writeLog, which builds one record for each successful primary
 * key and sends them in a single batch. Every record is filled by buildLogInfo, which reads the
 * user, app, organisation, time and client details from the request context.
 */
package kd.bos.cbs.plugin.tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.bill.BillShowParameter;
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

public class OperateLogUtil {
    /**
     * The local host address is read once when the class loads and reused in every description
     * built by insertOperateLog.
     */
    private static String ip = NetAddressUtils.getLocalIpAddress();

    public static void insertSimpleOperateLog(IFormView view, String formNumber, String opName, String opDesc, Long orgId) {
        ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = buildLogInfo(opDesc, orgId, opName, formNumber, view);
        logService.addLog(logInfo);
    }

    public static void insertOperateLog(AfterDoOperationEventArgs afterDoOperationEventArgs, String formNumber, String formName, String opDesc, IFormView view, boolean fromList) {
        boolean insertLog = false;
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the reset and enable keys are logged; any other key, including null, leaves
        // insertLog false, so nothing is written.
        if ("reset".equals(operateKey) || "enable".equals(operateKey)) {
            insertLog = true;
        }

        // outside of list views only successful operations are logged
        if (!fromList) {
            insertLog = insertLog && afterDoOperationEventArgs.getOperationResult().isSuccess();
        }

        if (insertLog) {
            // The caller's text becomes the Detail section: for a form named X the description
            // reads "The form 'X' has been operated by", the user name, "on machine:", the
            // address, then a line break, "Detail:", another line break and the original text.
            opDesc = "The form '" + formName + "' has been operated by " + RequestContext.get().getUserName() + " on machine:" + ip + ".\nDetail:\n" + opDesc;
            writeLog(afterDoOperationEventArgs, view, formNumber, opDesc);
        }

    }

    /**
     * Each record's organisation comes from the view's main-org reader for that primary key, not
     * from the caller.
     */
    private static void writeLog(AfterDoOperationEventArgs afterDoOperationEventArgs, IFormView view, String formNumber, String msg) {
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
        OpFieldValueReader fieldValueReader = OpFieldValueReader.get(view);
        List<AppLogInfo> appLogInfoList = new ArrayList<>(10);
        // Only successful keys are walked, so an item that failed in a batch operation gets no
        // record.
        Iterator pkIterator = opResult.getSuccessPkIds().iterator();

        while (pkIterator.hasNext()) {
            Object pkValue = pkIterator.next();
            AppLogInfo logInfo = buildLogInfo(msg, fieldValueReader.getMainOrg(pkValue), formOperate.getOperateName().toString(), formNumber, view);
            appLogInfoList.add(logInfo);
        }

        // If no key succeeded, the list stays empty and no batch call is made.
        if (!appLogInfoList.isEmpty()) {
            logService.addBatchLog(appLogInfoList);
        }

    }

    /**
     * The app id is found in up to two steps. First the show parameter's app number is looked up
     * in the metadata cache. If that leaves the id blank, BizAppService resolves it from a form
     * number: the bill form for a list, or the bill's own form for a bill.
     */
    private static AppLogInfo buildLogInfo(String msg, Long orgId, String operateName, String formNumber, IFormView view) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        // If neither lookup finds an id, the record keeps this single space as its app id.
        String appId = " ";
        String appNumber = view.getFormShowParameter().getAppId();
        if (StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }

        if (StringUtils.isBlank(appId)) {
            BizAppService bizAppService = (BizAppService) ServiceFactory.getService(BizAppService.class);
            String pageId = null;
            // Show parameters of any other type leave pageId null, so the service lookup is
            // skipped.
            if (view.getFormShowParameter() instanceof ListShowParameter) {
                ListShowParameter param = (ListShowParameter) view.getFormShowParameter();
                pageId = param.getBillFormId();
            } else if (view.getFormShowParameter() instanceof BillShowParameter) {
                BillShowParameter param = (BillShowParameter) view.getFormShowParameter();
                pageId = param.getFormId();
            }

            if (StringUtils.isNotBlank(pageId)) {
                appId = bizAppService.getAppIdByFormNum(pageId);
            }
        }

        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(formNumber);
        // A null or zero organisation falls back to the organisation of the current request
        // context.
        if (orgId != null && 0L != orgId) {
            logInfo.setOrgID(orgId);
        } else {
            logInfo.setOrgID(RequestContext.get().getOrgId());
        }

        TimeService timeService = new TimeService();
        // The operation time comes from TimeService's current system time.
        logInfo.setOpTime(timeService.getCurrentSystemTime());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(operateName);
        logInfo.setOpDescription(msg);
        return logInfo;
    }
}
