// Stand-in of the host platform's class kd.bos.id.ID: a generated id (DB.genGlobalLongId) is its
// creation time in milliseconds times 1000 plus a sequence.
package kd.bos.id;

import java.util.Date;

import kd.bos.db.DB;

public class ID {
    /** A new id as text. */
    public static String genStringId() {
        return Long.toString(DB.genGlobalLongId(), 36);
    }

    public static Date getCreateTime(long id) {
        return new Date(id / 1000);
    }

    public static long genLongId() {
        return kd.bos.db.DB.genGlobalLongId();
    }
}
