// Stand-in of the host platform's class kd.bos.orm.query.QFilter: a condition on an entity's
// properties, turned into a parameterised WHERE clause by the stand-in ORM.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public class QFilter {
    private String property;
    private String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The condition in SQL, with the property names turned into columns and values into parameters. */
    public String toSql(Function<String, String> columnOf, List<Object> params) {
        StringBuilder sql = new StringBuilder("(");
        String column = columnOf.apply(property);
        switch (cp) {
            case "is null":
            case "is not null":
                sql.append(column).append(' ').append(cp.toUpperCase());
                break;
            case "in":
            case "not in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                        : (value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : java.util.Collections.singletonList(value));
                if (values.isEmpty()) {
                    sql.append("in".equals(cp) ? "1 = 0" : "1 = 1");
                    break;
                }
                sql.append(column).append(' ').append(cp.toUpperCase()).append(" (");
                int i = 0;
                for (Object v : values) {
                    sql.append(i++ == 0 ? "?" : ", ?");
                    params.add(v);
                }
                sql.append(')');
                break;
            default:
                sql.append(column).append(' ').append("!=".equals(cp) ? "<>" : cp.toUpperCase()).append(" ?");
                params.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value);
        }
        for (Object[] nest : nests) {
            sql.append(' ').append(nest[0]).append(' ').append(((QFilter) nest[1]).toSql(columnOf, params));
        }
        return sql.append(')').toString();
    }

    /** The filters joined to this one (and, when recursive, to those). */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> list = new ArrayList<>();
        for (Object[] nest : nests) {
            QFilter f = (QFilter) nest[1];
            list.add(new QFilterNest((String) nest[0], f));
            if (recursive) {
                list.addAll(f.getNests(true));
            }
        }
        return list;
    }

    /** A copy of this condition, with its joined filters unless only the condition is asked for. */
    public QFilter __copy(boolean withNests) {
        QFilter copy = new QFilter(property, cp, value);
        if (withNests) {
            copy.nests.addAll(nests);
        }
        return copy;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp.trim().toLowerCase();
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** A filter joined to another by "AND" or "OR". */
    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return s.toString();
    }
}
