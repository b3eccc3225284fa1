// Stand-in of the host platform's class kd.bos.util.ConfigurationUtil: settings are system
// properties; an observer hears the value now and whenever set() changes it.
package kd.bos.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

public class ConfigurationUtil {
    private static final List<Runnable> OBSERVERS = new CopyOnWriteArrayList<>();

    private static <T> void observe(String key, T defaultValue, Function<String, T> parse, Consumer<T> observer) {
        Runnable r = () -> {
            String v = System.getProperty(key);
            observer.accept(v == null ? defaultValue : parse.apply(v.trim()));
        };
        OBSERVERS.add(r);
        r.run();
    }

    public static void observeBoolean(String key, boolean defaultValue, Consumer<Boolean> observer) {
        observe(key, defaultValue, Boolean::valueOf, observer);
    }

    public static void observeInteger(String key, int defaultValue, Consumer<Integer> observer) {
        observe(key, defaultValue, Integer::valueOf, observer);
    }

    public static void observeString(String key, String defaultValue, Consumer<String> observer) {
        observe(key, defaultValue, v -> v, observer);
    }

    /** Changes a setting (null clears it) and tells the observers. */
    public static void set(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        for (Runnable r : OBSERVERS) {
            r.run();
        }
    }
}
