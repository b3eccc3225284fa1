// Stand-in of the host platform's class kd.bos.cache.CacheConfigKeys: the setting names of the
// cache servers.
package kd.bos.cache;

public class CacheConfigKeys {
    public static String getSessionlessConfigKey(String region) {
        return region == null ? "redis.serversForCache" : "redis.serversForCache." + region;
    }

    public static String getSessionableConfigKey() {
        return "redis.serversForSession";
    }
}
