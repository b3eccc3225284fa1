/*
 * Keeps the shard statistics switches current through configuration observers registered in the
 * static block: an on/off flag, a day interval and a set of account ids. isAccountEnable combines
 * the flag with the account of the current request. Collection is allowed only when the flag is on
 * and the account is listed, or when the list is empty.
 */
package kd.bos.cbs.plugin.statistics.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.db.RequestContextInfo;
import kd.bos.util.ConfigurationUtil;

/**
 * 分库分表统计配置项
 */
public final class XDBStatisticsConfig {

    private static boolean enabled = false;

    private static Set<String> statAccountIds = new HashSet<>();

    private static int dayInterval = 7;



    static {
        ConfigurationUtil.observeBoolean("xdb.stat.enable", enabled, v -> enabled = (boolean) v);
        ConfigurationUtil.observeInteger("xdb.stat.dayInterval", dayInterval, v -> dayInterval = (int) v);
        ConfigurationUtil.observeString("xdb.stat.accountIds", "", v -> {
            if (v != null && v.length() > 0) {
                // Only a non-empty value replaces the set, so setting the key back to empty keeps
                // the last list. Ids are split on commas as they stand, with no trimming.
                statAccountIds = new HashSet<>(Arrays.asList(v.split(",")));
            }
        });
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static int getDayInterval() {
        return dayInterval;
    }


    public static boolean isAccountEnable() {
        if (enabled) {
            RequestContextInfo rc = RequestContextInfo.get();
            if (rc == null) {
                return false;
            }
                // An empty set lets every account through; otherwise only listed account ids pass.
                return statAccountIds.isEmpty() || statAccountIds.contains(rc.getAccountId());
        }
        return false;
    }
}
