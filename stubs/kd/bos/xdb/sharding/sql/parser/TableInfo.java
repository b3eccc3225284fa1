// Stand-in of the host platform's class kd.bos.xdb.sharding.sql.parser.TableInfo: a table that a
// statement names.
package kd.bos.xdb.sharding.sql.parser;

public class TableInfo {
    private final String name;

    public TableInfo(String name) {
        this.name = name.toLowerCase();
    }

    public String getName() {
        return name;
    }
}
