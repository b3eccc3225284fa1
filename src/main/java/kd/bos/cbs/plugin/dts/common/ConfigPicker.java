/*
 * Parses MQ server settings once, at construction. The settings are properties-format text held in
 * the mq.server system property, and the getters return null for any key that is absent.
 */
package kd.bos.cbs.plugin.dts.common;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * 读取系统属性 mq.server 中的MQ服务配置
 */
public class ConfigPicker {

    private final Properties prop;

    @SuppressWarnings("squid:S2143")
    public ConfigPicker() {
        prop = new Properties();
        // If mq.server is unset this is null, and the StringReader constructor then throws
        // NullPointerException.
        String serverinfo = System.getProperty("mq.server");
        StringReader reader = new StringReader(serverinfo);
        try {
            prop.load(reader);
        } catch (IOException e) {
            /**
             *  ignore io+exception
             */
        }
    }

    public String getHost() {
        return prop.getProperty("host");
    }

    public String getUser() {
        return prop.getProperty("user");
    }

    public String getPassword() {
        return prop.getProperty("password");
    }

    public String getWebPort() {
        String port = prop.getProperty("webport");
        // For example, port=5672 with no webport gives "15672".
        if (port == null) {
            // 未配置webport时，以"1"加上port作为web端口
            port = "1" + prop.getProperty("port");
        }
        return port;
    }

    public String getVhost() {
        return prop.getProperty("vhost");
    }
}
