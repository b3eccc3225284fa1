// Stand-in of the host platform's class kd.bos.id.ID: ids handed out by the database stand-in carry their
// creation time (a global id is the creation time in milliseconds times 1000 plus a sequence).
package kd.bos.id;

import java.util.Date;

public class ID {
    public static Date getCreateTime(long id) {
        return new Date(id / 1000);
    }
}
