// Stand-in of the host platform's enum kd.bos.kdtx.common.constant.DtxType: the transaction modes
// (TCC 0, eventual consistency 1).
package kd.bos.kdtx.common.constant;

public enum DtxType {
    TCC(0), EC(1);

    private final int code;

    DtxType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
