// Stand-in of the host platform's class kd.bos.xdb.XDB: the sharding engine's entry for a context.
package kd.bos.xdb;

import kd.bos.xdb.context.XDBContext;

public final class XDB {
    private XDB() {
    }

    /** A context of this thread, until it is closed. */
    public static XDBContext createContext() {
        return new XDBContext();
    }
}
