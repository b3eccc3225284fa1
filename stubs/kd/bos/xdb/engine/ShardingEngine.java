// Part of the stand-in host's sharding engine (kd.bos.xdb): turns a statement on sharded tables into
// statements on their shards ("<table>$<index>"). The WHERE conditions on the sharding field (=, IN,
// and for date and ID strategies ranges) decide the shards a query reaches, the values an insert
// its shard; the context's listeners hear the result.
package kd.bos.xdb.engine;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.LongPredicate;
import java.util.regex.Pattern;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLValuableExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.context.XDBContext;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.parser.SQLParser;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.tablemanager.TableName;

public class ShardingEngine {
    /** Shards a statement whose values are in its text; throws when it names no sharded table. */
    public ShardingResult sharding(String sql) {
        ShardingResult result = route(sql, null);
        if (result == null) {
            throw new IllegalArgumentException("no sharded table in: " + sql);
        }
        return result;
    }

    /** The statements on shards of a statement with these values; null when it names no sharded table. */
    public ShardingResult route(String sql, Object[] params) {
        if (NoShardingHint.isNoSharding(sql) || !sql.trim().replaceFirst("^(/\\*.*?\\*/\\s*)+", "").toLowerCase().matches("(?s)^\\(?\\s*(select|insert|update|delete)\\b.*")) {
            return null;
        }
        Map<String, ShardingConfig> configs = XDBConfig.getShardingConfigProvider().all();
        String text = sql.toLowerCase();
        if (configs.keySet().stream().noneMatch(t -> Pattern.compile("(?<![\\w$])" + Pattern.quote(t) + "(?![\\w$])").matcher(text).find())) {
            return null;
        }
        StatementInfo info = SQLParser.parse(sql, params);
        SQLStatement statement = info.getStatement();
        if (!(statement instanceof SQLSelectStatement || statement instanceof SQLInsertStatement
                || statement instanceof SQLUpdateStatement || statement instanceof SQLDeleteStatement)) {
            return null;
        }
        List<SQLExprTableSource> sources = new ArrayList<>();
        MainTableConfig main = null;
        for (SQLExprTableSource source : SQLParser.tableSources(statement)) {
            ShardingConfig c = configs.get(source.getTableName(true).toLowerCase());
            if (c != null) {
                sources.add(source);
                main = main != null ? main : (MainTableConfig) (c instanceof ChildrenTableConfig ? ((ChildrenTableConfig) c).getParent() : c);
            }
        }
        if (main == null) {
            return null;
        }
        Set<Long> indexes = statement instanceof SQLInsertStatement ? insertIndex((SQLInsertStatement) statement, main, configs, params)
                : shardsReached(statement, main, params);
        List<String> names = new ArrayList<>();
        for (SQLExprTableSource source : sources) {
            names.add(source.getTableName(true).toLowerCase());
        }
        List<SQLInfo> infos = new ArrayList<>();
        for (Long index : indexes.isEmpty() ? java.util.Collections.singleton((Long) null) : indexes) {
            for (int i = 0; i < sources.size(); i++) {
                // no shard is reached: the empty prototype answers
                sources.get(i).setExpr(index == null ? TableName.of(names.get(i)).getPrototypeTable() : TableName.shardName(names.get(i), index));
            }
            infos.add(new SQLInfo(SQLUtils.toSQLString(statement, DbType.h2, new SQLUtils.FormatOption(true, false)), params));
        }
        for (int i = 0; i < sources.size(); i++) {
            sources.get(i).setExpr(names.get(i));
        }
        ShardingResult result = new ShardingResult(info, infos.toArray(new SQLInfo[0]));
        XDBContext.fireSharding(result);
        return result;
    }

    private static List<Long> existing(MainTableConfig main) {
        List<Long> indexes = new ArrayList<>();
        for (String shard : XDBConfig.getTableManager().getShardingTable(main.getTable())) {
            indexes.add(TableName.of(shard).getShardingIndex());
        }
        return indexes;
    }

    private Set<Long> shardsReached(SQLStatement statement, MainTableConfig main, Object[] params) {
        SQLExpr where = statement instanceof SQLSelectStatement && ((SQLSelectStatement) statement).getSelect().getQuery() instanceof SQLSelectQueryBlock
                ? ((SQLSelectQueryBlock) ((SQLSelectStatement) statement).getSelect().getQuery()).getWhere()
                : statement instanceof SQLUpdateStatement ? ((SQLUpdateStatement) statement).getWhere()
                : statement instanceof SQLDeleteStatement ? ((SQLDeleteStatement) statement).getWhere() : null;
        List<Long> existing = existing(main);
        Set<Long> reached = where == null ? null : eval(where, main, params, existing);
        Set<Long> result = new TreeSet<>(existing);
        if (reached != null) {
            result.retainAll(reached);
        }
        return result;
    }

    /** The shards the condition can reach; null for every shard. */
    private Set<Long> eval(SQLExpr e, MainTableConfig main, Object[] params, List<Long> existing) {
        String[] columns = main.getShardingColumns();
        if (e instanceof SQLBinaryOpExpr) {
            SQLBinaryOpExpr b = (SQLBinaryOpExpr) e;
            SQLBinaryOperator op = b.getOperator();
            if (op == SQLBinaryOperator.BooleanAnd || op == SQLBinaryOperator.BooleanOr) {
                Set<Long> left = eval(b.getLeft(), main, params, existing);
                Set<Long> right = eval(b.getRight(), main, params, existing);
                if (op == SQLBinaryOperator.BooleanOr) {
                    if (left == null || right == null) {
                        return null;
                    }
                    left.addAll(right);
                    return left;
                }
                if (left == null || right == null) {
                    return left == null ? right : left;
                }
                left.retainAll(right);
                return left;
            }
            if (columns.length != 1 || !isColumn(b.getLeft(), columns[0])) {
                return null;
            }
            Long index = index(main, b.getRight(), params);
            if (index == null) {
                return null;
            }
            boolean ordered = main.getStrategy().isMonotonic();
            switch (op) {
                case Equality:
                    return new TreeSet<>(java.util.Collections.singleton(index));
                case GreaterThan:
                case GreaterThanOrEqual:
                    return ordered ? filter(existing, i -> i >= index) : null;
                case LessThan:
                case LessThanOrEqual:
                    return ordered ? filter(existing, i -> i <= index) : null;
                default:
                    return null;
            }
        }
        if (e instanceof SQLInListExpr && !((SQLInListExpr) e).isNot() && columns.length == 1 && isColumn(((SQLInListExpr) e).getExpr(), columns[0])) {
            Set<Long> set = new TreeSet<>();
            for (SQLExpr v : ((SQLInListExpr) e).getTargetList()) {
                Long index = index(main, v, params);
                if (index == null) {
                    return null;
                }
                set.add(index);
            }
            return set;
        }
        if (e instanceof SQLBetweenExpr && !((SQLBetweenExpr) e).isNot() && columns.length == 1 && main.getStrategy().isMonotonic()
                && isColumn(((SQLBetweenExpr) e).getTestExpr(), columns[0])) {
            Long from = index(main, ((SQLBetweenExpr) e).getBeginExpr(), params);
            Long to = index(main, ((SQLBetweenExpr) e).getEndExpr(), params);
            return from == null || to == null ? null : filter(existing, i -> i >= from && i <= to);
        }
        return null;
    }

    private static Set<Long> filter(List<Long> existing, LongPredicate keep) {
        Set<Long> set = new TreeSet<>();
        for (Long i : existing) {
            if (keep.test(i)) {
                set.add(i);
            }
        }
        return set;
    }

    private static boolean isColumn(SQLExpr e, String column) {
        return e instanceof SQLName && ((SQLName) e).getSimpleName().replace("\"", "").equalsIgnoreCase(column);
    }

    private static Object value(SQLExpr e, Object[] params) {
        if (e instanceof SQLVariantRefExpr) {
            int i = ((SQLVariantRefExpr) e).getIndex();
            return params != null && i >= 0 && i < params.length ? params[i] : null;
        }
        return e instanceof SQLValuableExpr ? ((SQLValuableExpr) e).getValue() : null;
    }

    private static Long index(MainTableConfig main, SQLExpr e, Object[] params) {
        Object v = value(e, params);
        try {
            return v == null ? null : main.getStrategy().getIndex(new Object[]{v});
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** The shard an inserted row belongs to, created when it is new; an entry row's is its parent's. */
    private Set<Long> insertIndex(SQLInsertStatement insert, MainTableConfig main, Map<String, ShardingConfig> configs, Object[] params) {
        ShardingConfig target = configs.get(insert.getTableSource().getTableName(true).toLowerCase());
        List<SQLExpr> values = insert.getValues().getValues();
        Set<Long> result = new LinkedHashSet<>();
        if (target instanceof ChildrenTableConfig) {
            Object parentId = value(values.get(columnIndex(insert, ((ChildrenTableConfig) target).getJoinColumn())), params);
            for (Long i : existing(main)) {
                if (DB.query(DBRoute.basedata, NoShardingHint.genNoShardingSQL("SELECT 1 FROM " + TableName.shardName(main.getTable(), i) + " WHERE "
                        + main.getPkColumn() + " = ?"), new Object[]{parentId}, rs -> rs.next())) {
                    result.add(i);
                    return result;
                }
            }
            throw new IllegalStateException("no shard holds the parent " + parentId + " of a row of " + target.getTable());
        }
        String[] columns = main.getShardingColumns();
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            row[i] = value(values.get(columnIndex(insert, columns[i])), params);
        }
        long index = main.getStrategy().getIndex(row);
        for (ShardingConfig c : configs.values()) {
            if (c == main || (c instanceof ChildrenTableConfig && ((ChildrenTableConfig) c).getParent() == main)) {
                XDBConfig.getTableManager().createShard(c.getTable(), index);
            }
        }
        result.add(index);
        return result;
    }

    private static int columnIndex(SQLInsertStatement insert, String column) {
        for (int i = 0; i < insert.getColumns().size(); i++) {
            if (isColumn(insert.getColumns().get(i), column)) {
                return i;
            }
        }
        throw new IllegalArgumentException("the insert into " + insert.getTableName() + " gives no " + column);
    }
}
