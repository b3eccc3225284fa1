// Stand-in of the host platform's interface kd.bos.redis.pool.Pool0: a pool of Redis connections.
package kd.bos.redis.pool;

public interface Pool0 {
}
