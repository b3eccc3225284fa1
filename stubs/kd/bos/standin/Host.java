// Part of the stand-in host: starts it once per process (the signed-in context, the database and
// the metadata with its tables) and runs the host's own data collection.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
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
        if (System.getProperty("mc.server.url") == null) {
            // the stand-in's management service is this machine
            System.setProperty("mc.server.url", "http://127.0.0.1");
        }
        RequestContext.getOrCreate();
        runSchemas();
        Metadata.loadAll();
        registerEntityObjects();
        // the form designs are the entity objects' models
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.basedata, "CREATE VIEW IF NOT EXISTS t_meta_formdesign AS SELECT fid, fnumber, fmodeltype FROM t_meta_entityobject");
        for (kd.bos.framework.lifecycle.Service service : ServiceLoader.load(kd.bos.framework.lifecycle.Service.class)) {
            service.start();
        }
    }

    /** Runs a scheduled task (the class named in full or by its simple name) with its parameters. */
    public static void runTask(String className, Map<String, Object> params) {
        start();
        try {
            String name = className.contains(".") ? className : findClass("kd/bos/cbs/plugin", className);
            ((kd.bos.schedule.executor.AbstractTask) Class.forName(name).getDeclaredConstructor().newInstance())
                    .execute(kd.bos.context.RequestContext.get(), params);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no task " + className, e);
        }
        Journal.add("task " + className + " done");
    }

    /** Fires each timer task of the host once, on a thread of its own, as its timer does. */
    public static void fireTimers() {
        start();
        try {
            // a service may schedule its timer from a thread of its own
            for (int i = 0; i < 50 && kd.bos.thread.ThreadLifeCycleManager.getTimerTasks().isEmpty(); i++) {
                Thread.sleep(100);
            }
            if (kd.bos.thread.ThreadLifeCycleManager.getTimerTasks().isEmpty()) {
                Journal.add("no timer tasks");
            }
            for (java.util.TimerTask task : kd.bos.thread.ThreadLifeCycleManager.getTimerTasks()) {
                Thread thread = new Thread(task);
                thread.start();
                thread.join();
                Journal.add("timer " + task + " fired");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs an upgrade service as the platform's upgrade does after its SQL files; the class is named
     * in full or by its simple name (looked up among the project's classes).
     */
    public static kd.bos.service.upgrade.UpgradeResult upgrade(String className) {
        start();
        try {
            String name = className.contains(".") ? className : findClass("kd/bos/cbs/plugin", className);
            kd.bos.service.upgrade.IUpgradeService service = (kd.bos.service.upgrade.IUpgradeService) Class.forName(name)
                    .getDeclaredConstructor().newInstance();
            return service.afterExecuteSqlWithResult("", "", "sys", "");
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no upgrade service " + className, e);
        }
    }

    private static String findClass(String root, String simpleName) {
        try {
            // every folder of the root on the class path (the main and the test classes)
            for (java.net.URL url : java.util.Collections.list(Host.class.getClassLoader().getResources(root))) {
                try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(java.nio.file.Paths.get(url.toURI()))) {
                    java.nio.file.Path base = java.nio.file.Paths.get(url.toURI()).getParent().getParent().getParent().getParent();
                    java.util.Optional<String> name = files.filter(f -> f.getFileName().toString().equals(simpleName + ".class")).findFirst()
                            .map(f -> base.relativize(f).toString().replace(java.io.File.separatorChar, '.').replaceAll("\\.class$", ""));
                    if (name.isPresent()) {
                        return name.get();
                    }
                }
            }
            throw new IllegalArgumentException("no class " + simpleName);
        } catch (java.io.IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the project's schema files (schema/*.sql on the class path): its tables that no entity describes. */
    private static void runSchemas() {
        try {
            java.util.Enumeration<java.net.URL> dirs = Host.class.getClassLoader().getResources("schema");
            while (dirs.hasMoreElements()) {
                java.net.URL url = dirs.nextElement();
                java.io.File[] files = "file".equals(url.getProtocol()) ? new java.io.File(url.toURI()).listFiles((d, n) -> n.endsWith(".sql")) : null;
                for (java.io.File f : files == null ? new java.io.File[0] : files) {
                    String text = new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);
                    for (String statement : text.replaceAll("(?m)^--.*$", "").split(";")) {
                        if (!statement.trim().isEmpty()) {
                            kd.bos.db.DB.execute(kd.bos.db.DBRoute.basedata, statement);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot run the schema files", e);
        }
    }

    /** Lists every entity of the metadata among the platform's entity objects (bos_entityobject). */
    private static void registerEntityObjects() {
        for (FormMeta meta : Metadata.all()) {
            if ("app".equals(meta.kind) || meta.entityType.getProperties().size() <= 1) {
                continue;
            }
            DynamicObject obj = new DynamicObject(Store.type("bos_entityobject"));
            obj.set("id", meta.id);
            obj.set("number", meta.id);
            obj.set("dentityid", meta.id);
            obj.set("name", meta.name);
            obj.set("modeltype", meta.source.getString("modelType") != null ? meta.source.getString("modelType")
                    : meta.entityType instanceof BasedataEntityType ? "BaseFormModel"
                    : "bill".equals(meta.kind) ? "BillFormModel" : "report".equals(meta.kind) ? "ReportFormModel" : "DynamicFormModel");
            obj.set("tablename", meta.entityType.getAlias());
            AppInfo app = meta.app == null ? null : AppMetadataCache.getAppInfo(meta.app);
            obj.set("bizappid", app == null ? null : app.getId());
            Store.save(obj);
        }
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
