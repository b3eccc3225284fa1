// Stand-in of the host platform's class kd.bos.db.DBRoute: a route key; every route reaches the
// stand-in's one database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute log = new DBRoute("log");
    public static final DBRoute workflow = new DBRoute("wf");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    public static String getRouteKey(DBRoute route) {
        return route.routeKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute && ((DBRoute) o).routeKey.equals(routeKey);
    }

    @Override
    public int hashCode() {
        return routeKey.hashCode();
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
