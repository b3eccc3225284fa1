// Stand-in of the host platform's enum kd.bos.xdb.sharding.config.DataRowsRange: the expected rows
// of a shard, the "range" parameter of a sharding strategy.
package kd.bos.xdb.sharding.config;

public enum DataRowsRange {
    less10, less100, less1000, more1000
}
