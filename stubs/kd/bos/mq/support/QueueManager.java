// Stand-in of the host platform's class kd.bos.mq.support.QueueManager: the stand-in's message queue
// lives in this process's memory; the type is the one the setting mq.server names, else in memory.
package kd.bos.mq.support;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import kd.bos.standin.Journal;

public class QueueManager {
    private static final Map<String, ConcurrentLinkedQueue<Object>> QUEUES = new ConcurrentHashMap<>();

    public static String getMQType(String region) {
        String server = System.getProperty("mq.server");
        if (server == null) {
            return "InMemory";
        }
        Properties prop = new Properties();
        try {
            prop.load(new StringReader(server));
        } catch (IOException e) {
            return "InMemory";
        }
        return prop.getProperty("type", "InMemory");
    }

    public static String getRealQueueName(String region, String queueName) {
        return queueName;
    }

    public static void publish(String region, String queueName, Object message) {
        QUEUES.computeIfAbsent(region + "/" + queueName, k -> new ConcurrentLinkedQueue<>()).add(message);
        Journal.add("mq " + region + " " + queueName + " <- " + message);
    }

    /** Takes the messages waiting on the queue, oldest first. */
    public static List<Object> take(String region, String queueName) {
        List<Object> messages = new ArrayList<>();
        ConcurrentLinkedQueue<Object> queue = QUEUES.get(region + "/" + queueName);
        for (Object m; queue != null && (m = queue.poll()) != null; ) {
            messages.add(m);
        }
        return messages;
    }
}
