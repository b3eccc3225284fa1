// Stand-in of the host platform's enum kd.bos.kdtx.common.constant.AssignType: what a retry strategy
// is assigned to.
package kd.bos.kdtx.common.constant;

public enum AssignType {
    ASSIGN_SCENE(0);

    private final int code;

    AssignType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
