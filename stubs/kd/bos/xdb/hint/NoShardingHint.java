// Stand-in of the host platform's class kd.bos.xdb.hint.NoShardingHint: marks SQL that the sharding
// engine must pass to the named table as written (a comment, which the database ignores).
package kd.bos.xdb.hint;

public class NoShardingHint {
    public static String genNoShardingSQL(String sql) {
        return "/*noSharding*/" + sql;
    }

    /** Whether the statement is marked to pass unsharded. */
    public static boolean isNoSharding(String sql) {
        return sql.contains("/*noSharding*/");
    }
}
