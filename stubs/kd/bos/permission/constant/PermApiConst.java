// Stand-in of the host platform's class kd.bos.permission.constant.PermApiConst.
package kd.bos.permission.constant;

public final class PermApiConst {
    /** The administrator entry of the three-role strategy. */
    public static final Long THREE_STRATEGY_1_ADMIN_ENTRYID = 1L;

    private PermApiConst() {
    }
}
