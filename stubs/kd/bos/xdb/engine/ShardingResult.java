// Stand-in of the host platform's class kd.bos.xdb.engine.ShardingResult: a statement and the
// statements on shards that the engine made of it.
package kd.bos.xdb.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

public class ShardingResult {
    private final StatementInfo statementInfo;
    private final SQLInfo[] sqlInfos;

    public ShardingResult(StatementInfo statementInfo, SQLInfo[] sqlInfos) {
        this.statementInfo = statementInfo;
        this.sqlInfos = sqlInfos;
    }

    public StatementInfo getStatementInfo() {
        return statementInfo;
    }

    public SQLInfo[] getSQLInfos() {
        return sqlInfos;
    }

    /** A query's statements as one: their rows together. */
    public String unionSql() {
        StringBuilder sql = new StringBuilder();
        for (SQLInfo si : sqlInfos) {
            sql.append(sql.length() == 0 ? "(" : " UNION ALL (").append(si.getSql()).append(')');
        }
        return sql.toString();
    }

    /** The values of unionSql, each statement's in turn. */
    public Object[] unionParams() {
        List<Object> params = new ArrayList<>();
        for (SQLInfo si : sqlInfos) {
            if (si.getParams() != null) {
                params.addAll(Arrays.asList(si.getParams()));
            }
        }
        return params.toArray();
    }
}
