// Stand-in of the host platform's class kd.bos.db.sharding.tablerw.ZKWatichConfirmNotifier: which
// nodes of the cluster have confirmed a read/write notice and which are yet to.
package kd.bos.db.sharding.tablerw;

import java.util.Set;

public class ZKWatichConfirmNotifier {
    private final Set<String> hasNotifier;
    private final Set<String> tobeNotifier;

    public ZKWatichConfirmNotifier(Set<String> hasNotifier, Set<String> tobeNotifier) {
        this.hasNotifier = hasNotifier;
        this.tobeNotifier = tobeNotifier;
    }

    public boolean isConfirmAll() {
        return tobeNotifier.isEmpty();
    }

    public Set<String> getHasNotifier() {
        return hasNotifier;
    }

    public Set<String> getTobeNotifier() {
        return tobeNotifier;
    }
}
