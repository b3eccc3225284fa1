// Stand-in of the host platform's class kd.bos.algo.Algo: the in-memory data-set engine, keyed by the
// caller's algorithm key.
package kd.bos.algo;

public class Algo {
    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(java.util.List<Object[]> rows, RowMeta rowMeta) {
        return new kd.bos.standin.ListDataSet(rowMeta, new java.util.ArrayList<>(rows));
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
