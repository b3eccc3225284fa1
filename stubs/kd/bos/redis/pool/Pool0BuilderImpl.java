// Stand-in of the host platform's class kd.bos.redis.pool.Pool0BuilderImpl. The stand-in host is a
// light-weight deployment with no Redis server, so there is no pool to hand out.
package kd.bos.redis.pool;

public class Pool0BuilderImpl {
    public static Pool0 getPool(String url) {
        throw new UnsupportedOperationException("the stand-in host has no Redis server: " + url);
    }
}
