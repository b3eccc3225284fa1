// Stand-in of the host platform's class kd.bos.db.sharding.tablerw.DBTableRWNotifier: the cluster's
// confirmations of a table's read/write notice. The cluster is this node, which confirms each notice
// it sent at once, and the nodes the setting xdb.cluster.silentnodes names (comma-separated), which
// never confirm.
package kd.bos.db.sharding.tablerw;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.db.sharding.ShardingManager;
import kd.bos.instance.Instance;
import kd.bos.util.NetAddressUtils;

public class DBTableRWNotifier {
    public static ZKWatichConfirmNotifier confirmNotifierTableRW(String entityNumber, String tableName, String rwMark) {
        Set<String> has = new LinkedHashSet<>();
        Set<String> tobe = new LinkedHashSet<>();
        String self = Instance.getInstanceId() + "@" + NetAddressUtils.getLocalIpAddress();
        (ShardingManager.get().isSent(tableName, rwMark) ? has : tobe).add(self);
        for (String node : System.getProperty("xdb.cluster.silentnodes", "").split(",")) {
            if (!node.trim().isEmpty()) {
                tobe.add(node.trim());
            }
        }
        return new ZKWatichConfirmNotifier(has, tobe);
    }
}
