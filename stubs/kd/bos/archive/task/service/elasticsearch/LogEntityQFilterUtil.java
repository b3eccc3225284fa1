// Stand-in of the host platform's class kd.bos.archive.task.service.elasticsearch.LogEntityQFilterUtil:
// a log entity is archived by an operation-time range only.
package kd.bos.archive.task.service.elasticsearch;

import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;

public final class LogEntityQFilterUtil {
    private static final List<String> RANGE = Arrays.asList("<", "<=", ">", ">=");

    private LogEntityQFilterUtil() {
    }

    /** Whether the filter is an AND of comparisons of opdate with an upper bound among them. */
    public static boolean verify(QFilter filter) {
        boolean upper = false;
        List<QFilter.QFilterNest> nests = new java.util.ArrayList<>();
        nests.add(new QFilter.QFilterNest("AND", filter));
        nests.addAll(filter.getNests(true));
        for (QFilter.QFilterNest nest : nests) {
            QFilter f = nest.getFilter();
            if (!"and".equalsIgnoreCase(nest.getOp()) || !"opdate".equals(f.getProperty()) || !RANGE.contains(f.getCP())) {
                return false;
            }
            upper |= f.getCP().startsWith("<");
        }
        return upper;
    }
}
