// Stand-in of the host platform's class kd.bos.xdb.ext.KSQL: the platform's SQL dialect; the stand-in
// database takes the code's SQL as written.
package kd.bos.xdb.ext;

public final class KSQL {
    private KSQL() {
    }

    public static String dialect(String sql) {
        return sql;
    }
}
