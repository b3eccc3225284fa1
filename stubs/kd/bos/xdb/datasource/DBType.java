// Stand-in of the host platform's enum kd.bos.xdb.datasource.DBType: the database kinds the engine knows.
package kd.bos.xdb.datasource;

public enum DBType {
    oracle, dm, mysql, postgresql, gs, gs100, h2
}
