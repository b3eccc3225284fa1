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
        boolean upper = filter.getCP().startsWith("<");
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            if (!"and".equalsIgnoreCase(nest.getOp()) || !isRange(nest.getFilter())) {
                return false;
            }
            upper |= nest.getFilter().getCP().startsWith("<");
        }
        return isRange(filter) && upper;
    }

    private static boolean isRange(QFilter f) {
        return "opdate".equals(f.getProperty()) && RANGE.contains(f.getCP());
    }
}
