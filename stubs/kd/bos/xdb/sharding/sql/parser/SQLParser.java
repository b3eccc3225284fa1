// Stand-in of the host platform's class kd.bos.xdb.sharding.sql.parser.SQLParser: parses one
// statement with druid's parser and lists the tables it names.
package kd.bos.xdb.sharding.sql.parser;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

import kd.bos.xdb.sharding.sql.SQLInfo;

public final class SQLParser {
    private SQLParser() {
    }

    /** Parses one statement; throws when the text is no single statement. */
    public static StatementInfo parse1_stmtInfo(boolean cache, String sql) {
        return parse(sql, null);
    }

    public static StatementInfo parse(String sql, Object[] params) {
        List<SQLStatement> statements = SQLUtils.parseStatements(sql, DbType.h2);
        if (statements.size() != 1) {
            throw new IllegalArgumentException("not one statement: " + sql);
        }
        SQLStatement statement = statements.get(0);
        List<TableInfo> tables = new ArrayList<>();
        for (SQLExprTableSource source : tableSources(statement)) {
            tables.add(new TableInfo(source.getTableName(true)));
        }
        return new StatementInfo(statement, tables, new SQLInfo(sql, params));
    }

    /** The tables a statement reads or writes, where they are named. */
    public static List<SQLExprTableSource> tableSources(SQLStatement statement) {
        List<SQLExprTableSource> sources = new ArrayList<>();
        statement.accept(new SQLASTVisitorAdapter() {
            @Override
            public boolean visit(SQLExprTableSource x) {
                sources.add(x);
                return true;
            }
        });
        return sources;
    }
}
