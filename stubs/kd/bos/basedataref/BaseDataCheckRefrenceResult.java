// Stand-in of the host platform's class kd.bos.basedataref.BaseDataCheckRefrenceResult: where a
// record is referenced.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    private final RefenceKey refenceKey;

    public BaseDataCheckRefrenceResult(RefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }

    public RefenceKey getRefenceKey() {
        return refenceKey;
    }
}
