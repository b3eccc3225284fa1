// Stand-in of the host platform's class kd.bos.dc.api.model.DBInstance: a database of an account.
package kd.bos.dc.api.model;

public class DBInstance {
    private final String routeKey;

    public DBInstance(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
