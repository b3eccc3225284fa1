// Stand-in of the host platform's class kd.bos.redis.RedisFactory. The stand-in host is a
// light-weight deployment with no Redis server, so there is no client to hand out.
package kd.bos.redis;

public class RedisFactory {
    public static JedisClient getJedisClient(String url) {
        throw new UnsupportedOperationException("the stand-in host has no Redis server: " + url);
    }
}
