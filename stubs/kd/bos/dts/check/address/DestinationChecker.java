// Stand-in of the host platform's destination checker (kd.bos.dts.check.address): whether every
// region of a destination has an address: a business database instance (mc_dbinstance), or a search
// server (setting elasticsearch.server.REGION or a stored address, t_dts_datasyncaddress).
package kd.bos.dts.check.address;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DestinationChecker {
    private final String destinationType;
    private final String regions;
    private String lastCheckInfo = "";

    DestinationChecker(String destinationType, String regions) {
        this.destinationType = destinationType;
        this.regions = regions;
    }

    public boolean isAvailable() {
        lastCheckInfo = "";
        for (String region : String.valueOf(regions).split(",")) {
            if (region.trim().isEmpty()) {
                continue;
            }
            if (!hasAddress(region.trim())) {
                lastCheckInfo = "no " + destinationType + " address for region " + region.trim();
                return false;
            }
        }
        return true;
    }

    private boolean hasAddress(String region) {
        if ("businessdb".equals(destinationType)) {
            return DB.query(DBRoute.basedata, "SELECT 1 FROM t_mc_dbinstance WHERE fnumber = ?", new Object[]{region}, rs -> rs.next());
        }
        return "fulltext".equals(destinationType) && (System.getProperty("elasticsearch.server." + region) != null
                || DB.query(DBRoute.basedata, "SELECT 1 FROM t_dts_datasyncaddress WHERE fdestinationtype = ? AND fregion = ?",
                        new Object[]{destinationType, region}, rs -> rs.next()));
    }

    /** Why the destination is not available, as a new check finds it. */
    public String getLastCheckInfo() {
        isAvailable();
        return lastCheckInfo;
    }
}
