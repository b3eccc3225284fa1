// Part of the stand-in host: what the open forms showed or changed since the launcher last printed.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

public final class Journal {
    private static final List<String> LINES = new ArrayList<>();

    private Journal() {
    }

    public static synchronized void add(String line) {
        LINES.add(line);
    }

    /** The lines since the last call, which are then forgotten. */
    public static synchronized List<String> take() {
        List<String> lines = new ArrayList<>(LINES);
        LINES.clear();
        return lines;
    }
}
