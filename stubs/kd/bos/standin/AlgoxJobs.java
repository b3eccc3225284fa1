// Part of the stand-in host: the algox engine. A job runs in process: its progress listeners
// (META-INF/services/kd.bos.algox.JobProgressListener) hear it start and then finish or fail, and
// a small HTTP server on 127.0.0.1 (setting algox.monitor.port, any free port by default) serves the
// monitor paths /jobs/{id}, /config, /exceptions, /vertices/{id} and /vertices/{id}/metrics as JSON.
package kd.bos.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

import kd.bos.algox.JobProgressListener;
import kd.bos.util.JSONUtils;

public final class AlgoxJobs {
    private static final Map<String, Map<String, Object>> JOBS = new ConcurrentHashMap<>();
    private static HttpServer server;

    private AlgoxJobs() {
    }

    /** Runs a job of two vertices (source, sink) to its end; returns its id. */
    public static String run(String name, String region, boolean fail) {
        String id = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> job = new LinkedHashMap<>();
        job.put("jid", id);
        job.put("name", name);
        job.put("state", "RUNNING");
        List<Map<String, Object>> vertices = new ArrayList<>();
        for (String v : Arrays.asList("Source", "Sink")) {
            Map<String, Object> vertex = new LinkedHashMap<>();
            vertex.put("id", UUID.randomUUID().toString().replace("-", ""));
            vertex.put("name", v);
            // Parallelism is fixed at 1 here, as is job-parallelism in the config answer.
            vertex.put("parallelism", 1);
            vertices.add(vertex);
        }
        job.put("vertices", vertices);
        JOBS.put(id, job);
        tell("RUNNING", id, name, region);
        job.put("state", fail ? "FAILED" : "FINISHED");
        for (Map<String, Object> vertex : vertices) {
            vertex.put("status", job.get("state"));
        }
        tell((String) job.get("state"), id, name, region);
        Journal.add("algox job " + id + " " + name + " " + job.get("state"));
        return id;
    }

    private static void tell(String state, String id, String name, String region) {
        for (JobProgressListener l : ServiceLoader.load(JobProgressListener.class)) {
            l.progress(state, id, name, region);
        }
    }

    public static boolean exists(String jobId) {
        return jobId != null && JOBS.containsKey(jobId);
    }

    /** The monitor server's address, starting it on first use. */
    public static synchronized String monitorUrl() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("algox.monitor.port", 0)), 0);
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the algox monitor server", e);
            }
            server.createContext("/jobs/", exchange -> {
                Object body = answer(exchange.getRequestURI().getPath().split("/"));
                byte[] bytes = JSONUtils.toString(body == null ? new LinkedHashMap<>() : body).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.setExecutor(null);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The JSON of a monitor path: "", "jobs", id [, config | exceptions | vertices, vid [, metrics]]. */
    @SuppressWarnings("unchecked")
    private static Object answer(String[] path) {
        Map<String, Object> job = path.length > 2 ? JOBS.get(path[2]) : null;
        if (job == null || path.length == 3) {
            return job;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        switch (path[3]) {
            case "config":
                answer.put("jid", job.get("jid"));
                answer.put("name", job.get("name"));
                answer.put("execution-config", java.util.Collections.singletonMap("job-parallelism", 1));
                return answer;
            case "exceptions":
                // The root exception is a fixed text for a failed job, and all-exceptions is
                // always empty.
                answer.put("root-exception", "FAILED".equals(job.get("state")) ? "the job failed" : null);
                answer.put("all-exceptions", new ArrayList<>());
                return answer;
            case "vertices":
                for (Map<String, Object> vertex : (List<Map<String, Object>>) job.get("vertices")) {
                    if (path.length > 4 && vertex.get("id").equals(path[4])) {
                        // Vertex metrics are always an empty list here.
                        return path.length > 5 && "metrics".equals(path[5]) ? new ArrayList<>() : vertex;
                    }
                }
                return null;
            default:
                return null;
        }
    }
}
