// Stand-in of the host platform's class kd.bos.algo.DataSetBuilder: collects rows in memory and
// builds a DataSet of them.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.ListDataSet;

public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] row) {
        if (row.length != rowMeta.getFieldCount()) {
            throw new IllegalArgumentException("row has " + row.length + " values, the data set " + rowMeta.getFieldCount() + " fields");
        }
        rows.add(row.clone());
        return this;
    }

    public DataSet build() {
        return new ListDataSet(rowMeta, new ArrayList<>(rows));
    }
}
