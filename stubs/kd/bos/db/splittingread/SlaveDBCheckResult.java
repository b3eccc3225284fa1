// Stand-in of the host platform's class kd.bos.db.splittingread.SlaveDBCheckResult: what the
// read/write split manager found for one key and route (switches, replicas, configs).
package kd.bos.db.splittingread;

import java.util.List;

public class SlaveDBCheckResult {
    private final boolean globalEnable;
    private final boolean currentAccountEnable;
    private final List<DatabaseInfo> slaveInfoList;
    private final boolean slaveDBAvailable;
    private final Boolean configInSlaveFirst;
    private final Boolean scenesSlaveFirst;
    private final Boolean whiteListHasSlaveFirst;
    private boolean slaveFirst = true;

    public SlaveDBCheckResult(boolean globalEnable, boolean currentAccountEnable, List<DatabaseInfo> slaveInfoList,
            boolean slaveDBAvailable, Boolean configInSlaveFirst, Boolean scenesSlaveFirst, Boolean whiteListHasSlaveFirst) {
        this.globalEnable = globalEnable;
        this.currentAccountEnable = currentAccountEnable;
        this.slaveInfoList = slaveInfoList;
        this.slaveDBAvailable = slaveDBAvailable;
        this.configInSlaveFirst = configInSlaveFirst;
        this.scenesSlaveFirst = scenesSlaveFirst;
        this.whiteListHasSlaveFirst = whiteListHasSlaveFirst;
    }

    public boolean isGlobalEnable() {
        return globalEnable;
    }

    public boolean isCurrentAccountEnable() {
        return currentAccountEnable;
    }

    public List<DatabaseInfo> getSlaveInfoList() {
        return slaveInfoList;
    }

    public boolean isSlaveDBAvailable() {
        return slaveDBAvailable;
    }

    /** Whether the published config of the key says slave first; null when the key has none. */
    public Boolean getConfigInSlaveFirst() {
        return configInSlaveFirst;
    }

    /** Whether the published config of the scene says slave first; null when the scene has none. */
    public Boolean getScenesSlaveFirst() {
        return scenesSlaveFirst;
    }

    /** Whether the white list names the key; null when there is no white list. */
    public Boolean getWhiteListHasSlaveFirst() {
        return whiteListHasSlaveFirst;
    }

    public boolean isSlaveFirst() {
        return slaveFirst;
    }

    public void setSlaveFirst(boolean slaveFirst) {
        this.slaveFirst = slaveFirst;
    }

    /** A read-only replica of a route. */
    public static class DatabaseInfo {
        private final String routeKey;
        private final String number;
        private final int loadFactor;

        public DatabaseInfo(String routeKey, String number, int loadFactor) {
            this.routeKey = routeKey;
            this.number = number;
            this.loadFactor = loadFactor;
        }

        public String getRouteKey() {
            return routeKey;
        }

        public String getNumber() {
            return number;
        }

        public int getLoadFactor() {
            return loadFactor;
        }
    }
}
