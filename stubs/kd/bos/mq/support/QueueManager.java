// Stand-in of the host platform's class kd.bos.mq.support.QueueManager: the stand-in's message
// queue lives in this process's memory.
package kd.bos.mq.support;

public class QueueManager {
    public static String getMQType(String region) {
        return "InMemory";
    }
}
