// Stand-in of the host platform's class kd.bos.db.SqlBuilder: a statement built in parts, with its
// values bound as parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String part, Object... values) {
        sql.append(sql.length() == 0 ? "" : " ").append(part);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** Appends "field IN (?, ...)" of the values (a condition no row meets when there are none). */
    public SqlBuilder appendIn(String field, Object[] values) {
        return appendIn(field, Arrays.asList(values));
    }

    public SqlBuilder appendIn(String field, Collection<?> values) {
        if (values.isEmpty()) {
            return append("1 = 0");
        }
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            marks.append(i == 0 ? "?" : ", ?");
        }
        return append(field + " IN (" + marks + ")", values.toArray());
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
