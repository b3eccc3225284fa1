/*
 * Offers two separate steps for callers that collect their own records. buildLogInfo makes one log
 * entry from a view, taking the form number and app from the view's show parameter, and writeLog
 * sends a prepared list to the log service in one batch.
 */
package kd.bos.cbs.plugin.tools;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.devportal.api.BizAppService;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.util.StringUtils;

public class OperationLogUtil {
    public static void writeLog(List<AppLogInfo> appLogInfoList) {
        ILogService logService = (ILogService)ServiceFactory.getService(ILogService.class);
        // An empty list sends nothing; a null list throws a NullPointerException here.
        if (!appLogInfoList.isEmpty()) {
            logService.addBatchLog(appLogInfoList);
        }

    }

    public static AppLogInfo buildLogInfo(String msg, Long orgId, String operateName, IFormView view) {
        String formNumber = view.getFormShowParameter().getFormId();
        String appNumber = view.getFormShowParameter().getAppId();
        String appId = " ";
        if (StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }

        // The app number lookup is used first; only a blank result falls back to finding the app
        // by this view's own form id.
        if (StringUtils.isBlank(appId)) {
            BizAppService bizAppService = (BizAppService)ServiceFactory.getService(BizAppService.class);
            if (StringUtils.isNotEmpty(formNumber)) {
                appId = bizAppService.getAppIdByFormNum(formNumber);
            }
        }

        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(formNumber);
        // A null or zero organisation means the organisation of the current request context is
        // used.
        if (orgId != null && 0L != orgId) {
            logInfo.setOrgID(orgId);
        } else {
            logInfo.setOrgID(RequestContext.get().getOrgId());
        }

        // The record is stamped with the local clock when it is built, not when writeLog later
        // sends it.
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(operateName);
        logInfo.setOpDescription(msg);
        return logInfo;
    }
}
