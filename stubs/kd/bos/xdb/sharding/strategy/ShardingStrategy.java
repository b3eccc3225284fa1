// Stand-in of the host platform's interface kd.bos.xdb.sharding.strategy.ShardingStrategy: gives a
// row its shard index from the values of the sharding fields. A custom strategy ("cust_class") is a
// class of the user's that implements it.
package kd.bos.xdb.sharding.strategy;

import java.util.Properties;

import kd.bos.xdb.sharding.config.FieldType;

public interface ShardingStrategy {
    /** Takes the table, the sharding fields' types and the strategy's parameters; throws when they don't fit. */
    void init(String table, FieldType[] fieldTypes, Properties params);

    /** The shard index of a row whose sharding fields hold these values. */
    long getIndex(Object[] values);

    /** Whether the index grows with the value, so that a range of values reaches a range of shards. */
    default boolean isMonotonic() {
        return false;
    }
}
