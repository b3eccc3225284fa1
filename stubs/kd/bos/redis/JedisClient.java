// Stand-in of the host platform's interface kd.bos.redis.JedisClient.
package kd.bos.redis;

import java.util.List;
import java.util.Map;

public interface JedisClient {
    List<Map> getRedisInfo();
}
