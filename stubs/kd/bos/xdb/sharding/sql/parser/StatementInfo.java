// Stand-in of the host platform's class kd.bos.xdb.sharding.sql.parser.StatementInfo: a parsed
// statement (druid's syntax tree), the tables it names and its SQL.
package kd.bos.xdb.sharding.sql.parser;

import java.util.List;

import com.alibaba.druid.sql.ast.SQLStatement;

import kd.bos.xdb.sharding.sql.SQLInfo;

public class StatementInfo {
    private final SQLStatement statement;
    private final List<TableInfo> tableInfos;
    private final SQLInfo sqlInfo;

    StatementInfo(SQLStatement statement, List<TableInfo> tableInfos, SQLInfo sqlInfo) {
        this.statement = statement;
        this.tableInfos = tableInfos;
        this.sqlInfo = sqlInfo;
    }

    public SQLStatement getStatement() {
        return statement;
    }

    public List<TableInfo> getTableInfos() {
        return tableInfos;
    }

    public SQLInfo getSQLInfo() {
        return sqlInfo;
    }
}
