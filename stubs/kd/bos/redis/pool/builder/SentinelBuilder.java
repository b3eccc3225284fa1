// Stand-in of the host platform's class kd.bos.redis.pool.builder.SentinelBuilder: a kind of Redis deployment.
package kd.bos.redis.pool.builder;

public class SentinelBuilder {
}
