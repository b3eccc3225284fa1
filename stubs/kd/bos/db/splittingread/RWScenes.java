// Stand-in of the host platform's enum kd.bos.db.splittingread.RWScenes: where a query that may read a
// replica comes from.
package kd.bos.db.splittingread;

public enum RWScenes {
    billlist,
    report,
    custom
}
