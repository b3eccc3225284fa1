// Stand-in of the host platform's enum kd.bos.kdtx.common.constant.AppInfo: the app that serves the
// distributed-transaction engine.
package kd.bos.kdtx.common.constant;

public enum AppInfo {
    APP_ID("kdtx");

    private final String name;

    AppInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
