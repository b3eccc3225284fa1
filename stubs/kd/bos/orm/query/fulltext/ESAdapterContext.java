// Stand-in of the host platform's class kd.bos.orm.query.fulltext.ESAdapterContext: whether list
// queries may go to the search engine, the setting orm.query.es (off unless set).
package kd.bos.orm.query.fulltext;

public class ESAdapterContext {
    public static boolean isEsQuery() {
        return Boolean.getBoolean("orm.query.es");
    }
}
