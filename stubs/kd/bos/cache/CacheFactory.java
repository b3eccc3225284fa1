// Stand-in of the host platform's class kd.bos.cache.CacheFactory: the stand-in host has no Redis
// server, so its caches live in this process's memory.
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final DistributeSessionlessCache sessionless = new DistributeSessionlessCache();
    private final TempFileCache tempFiles = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return sessionless;
    }

    public TempFileCache getTempFileCache() {
        return tempFiles;
    }
}
