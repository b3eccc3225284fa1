/*
 * Holds the string keys that the distributed-transaction pages use for their search filters, page
 * id and row limit, plus a date-time pattern. It also offers one check, isTccApp, which tells
 * whether the running instance should act as the transaction application.
 */
package kd.bos.cbs.plugin.kdtx.common;

import kd.bos.instance.Instance;
import kd.bos.kdtx.common.constant.AppInfo;
import kd.bos.service.lookup.ServiceLookup;

public class Constant {

    /**
     * Filter field keys read from the search panels. The double underscore in
     * SEARCH__SECOND_STATUS belongs to the constant's name; its string value has none.
     */
    public static final String SEARCH_XID = "search_xid";
    public static final String SEARCH_BIZ_ID = "search_biz_id";
    public static final String SEARCH_TX_SCENE_ID="search_tx_sceneid";

    public static final String SEARCH_BRANCH_XID = "search_branch_xid";

    public static final String SEARCH_BRANCH_DESC = "search_branch_desc";

    public static final String SEARCH_BRANCH_CLAZZ = "search_branch_clazz";
    public static final String SEARCH_ACTION_TYPE = "search_action_type";

    public static final String SEARCH_TRIGGER_TYPE = "search_trigger_type";

    public static final String SEARCH_RESULT = "search_result";

    public static final String SEARCH_START_TIME_F = "search_start_time_f";

    public static final String SEARCH_END_TIME_T = "search_end_time_t";
    public static final String SEARCH_STATUS = "search_status";
    public static final String SEARCH__SECOND_STATUS  = "search_secondstatus";
    public static final String SEARCH_RESULT_TYPE = "search_result_type";
    public static final String SEARCH_TX_CREATED_TIME_F = "search_tx_created_time_f";
    public static final String SEARCH_TX_CREATED_TIME_T = "search_tx_created_time_t";
    public static final String SEARCH_TX_TYPE = "search_tx_type";


    /**
     * Pattern with second precision, used for full timestamps rather than plain days.
     */
    public static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static final String PAGE_ID = "PAGE_ID";

    public static final String LIMIT_SIZE = "search_limit_size";

    /**
     * 检测当前是否为TCC的应用
     */
    public static boolean isTccApp() {
        // True whenever the deployment is not split into apps. Otherwise it is true only when the
        // service lookup for the app id's name returns that same name.
        return !Instance.isAppSplit()
                // 微服务上下文，则需要判断是否为当前应用所属服务
                || AppInfo.APP_ID.getName().equals(ServiceLookup.getServiceAppId(AppInfo.APP_ID.getName()));
    }
}
