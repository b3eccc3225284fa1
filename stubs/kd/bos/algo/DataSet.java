// Stand-in of the host platform's interface kd.bos.algo.DataSet: rows of a query.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    DataSet copy();

    /** The rows from start, at most limit of them. */
    DataSet limit(int start, int limit);

    @Override
    void close();
}
