// Stand-in of the host platform's class kd.bos.dts.DtsMsgSender: publishes a message to a queue of the
// data-transfer service, with the message's contents as they are when it is sent.
package kd.bos.dts;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.mq.support.QueueManager;

public class DtsMsgSender {
    public static void sendWithTranscation(String region, String queueName, Map<String, Object> message, String routeKey) {
        QueueManager.publish(region, queueName, new LinkedHashMap<>(message));
    }
}
