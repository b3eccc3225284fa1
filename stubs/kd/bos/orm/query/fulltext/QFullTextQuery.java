// Stand-in of the host platform's class kd.bos.orm.query.fulltext.QFullTextQuery: whether the ORM's
// full-text queries are on, the setting orm.fulltext.enable (off unless "true").
package kd.bos.orm.query.fulltext;

public class QFullTextQuery {
    public static boolean isFullTextEnable() {
        return "true".equals(System.getProperty("orm.fulltext.enable"));
    }
}
