// Stand-in of the host platform's class kd.bos.fulltext.FullTextFactory: hands out the full-text
// engine's shared services.
package kd.bos.fulltext;

import kd.bos.fulltext.custsync.FullTextCustSyncQueryImpl;

public class FullTextFactory {
    private static final FullTextCustSyncQueryImpl CUST_SYNC_QUERY = new FullTextCustSyncQueryImpl();

    public static FullTextCustSyncQueryImpl getFullTextCustSyncQuery() {
        return CUST_SYNC_QUERY;
    }
}
