// Stand-in of the host platform's enum kd.bos.kdtx.common.constant.ActionType: the codes of the
// engine's log actions; a TCC transaction's branch commit and rollback have codes of their own.
package kd.bos.kdtx.common.constant;

public enum ActionType {
    BRANCH_COMMIT(3), BRANCH_ROLLBACK(4), BRANCH_COMMIT_TCC(5), BRANCH_ROLLBACK_TCC(6);

    private final int code;

    ActionType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
