// Stand-in of the host platform's enum kd.bos.xdb.sharding.config.FieldType: the value types a
// sharding field may have.
package kd.bos.xdb.sharding.config;

public enum FieldType {
    INTEGER, LONG, STRING, DATE
}
