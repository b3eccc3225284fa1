// Part of the stand-in host: starts it once per process (the signed-in context, the database and
// the metadata with its tables) and runs the host's own data collection.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.context.RequestContext;
import kd.bos.portal.datalog.service.IDataCollectService;

public final class Host {
    private static boolean started;

    private Host() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        RequestContext.getOrCreate();
        Metadata.loadAll();
    }

    /** The host's data collection: every registered IDataCollectService's batch of maps. */
    public static List<Map<String, Object>> collectData() {
        start();
        List<Map<String, Object>> all = new ArrayList<>();
        for (IDataCollectService service : ServiceLoader.load(IDataCollectService.class)) {
            List<Map<String, Object>> batch = service.collectBatchData();
            if (batch != null) {
                all.addAll(batch);
            }
        }
        return all;
    }
}
