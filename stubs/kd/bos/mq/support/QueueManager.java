// Stand-in of the host platform's class kd.bos.mq.support.QueueManager: the message queue that the
// setting mq.server names (properties text: type, host, port, user, password, vhost). A RabbitMQ
// server is reached with the AMQP client, messages as JSON text; without one the queue lives in
// this process's memory.
package kd.bos.mq.support;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeoutException;

import com.alibaba.fastjson.JSON;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import kd.bos.standin.Journal;

public class QueueManager {
    private static final Map<String, ConcurrentLinkedQueue<Object>> QUEUES = new ConcurrentHashMap<>();

    private static Properties server() {
        Properties prop = new Properties();
        String server = System.getProperty("mq.server");
        if (server != null) {
            try {
                prop.load(new StringReader(server));
            } catch (IOException e) {
                prop.clear();
            }
        }
        return prop;
    }

    public static String getMQType(String region) {
        return server().getProperty("type", "InMemory");
    }

    public static String getRealQueueName(String region, String queueName) {
        return queueName;
    }

    public static void publish(String region, String queueName, Object message) {
        if ("rabbitmq".equals(getMQType(region))) {
            broker(channel -> {
                channel.queueDeclare(queueName, true, false, false, null);
                channel.basicPublish("", queueName, null, JSON.toJSONString(message).getBytes(StandardCharsets.UTF_8));
                return null;
            });
        } else {
            QUEUES.computeIfAbsent(region + "/" + queueName, k -> new ConcurrentLinkedQueue<>()).add(message);
        }
        Journal.add("mq " + region + " " + queueName + " <- " + message);
    }

    /** Takes the messages waiting on the queue, oldest first (from the broker as maps of their JSON). */
    public static List<Object> take(String region, String queueName) {
        List<Object> messages = new ArrayList<>();
        if ("rabbitmq".equals(getMQType(region))) {
            broker(channel -> {
                channel.queueDeclare(queueName, true, false, false, null);
                for (GetResponse r; (r = channel.basicGet(queueName, true)) != null; ) {
                    messages.add(JSON.parseObject(new String(r.getBody(), StandardCharsets.UTF_8)));
                }
                return null;
            });
            return messages;
        }
        ConcurrentLinkedQueue<Object> queue = QUEUES.get(region + "/" + queueName);
        for (Object m; queue != null && (m = queue.poll()) != null; ) {
            messages.add(m);
        }
        return messages;
    }

    private interface ChannelWork {
        Object run(Channel channel) throws IOException;
    }

    private static void broker(ChannelWork work) {
        Properties prop = server();
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(prop.getProperty("host", "127.0.0.1"));
        factory.setPort(Integer.parseInt(prop.getProperty("port", "5672")));
        factory.setUsername(prop.getProperty("user", "guest"));
        factory.setPassword(prop.getProperty("password", "guest"));
        factory.setVirtualHost(prop.getProperty("vhost", "/"));
        try (Connection conn = factory.newConnection(); Channel channel = conn.createChannel()) {
            work.run(channel);
        } catch (IOException | TimeoutException e) {
            throw new IllegalStateException("message queue " + prop.getProperty("host") + ": " + e.getMessage(), e);
        }
    }
}
