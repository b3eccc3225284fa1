// Part of the stand-in host's sharding engine (kd.bos.xdb): the built-in strategies by their names
// (date, date mod, hash mod, ID sequence, map) and the custom one named by "cust_class".
package kd.bos.xdb.sharding.strategy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.tablemanager.TableName;

public final class Strategies {
    /** The map strategy's keys by map table, until the cache is cleared. */
    private static final Map<String, Map<String, Long>> MAP_CACHE = new ConcurrentHashMap<>();

    private Strategies() {
    }

    /** Forgets the map strategy's keys of the table, which are read again from its map table. */
    public static boolean clearCache(String table) {
        MAP_CACHE.remove(TableName.of(table).getMapTable());
        return true;
    }

    /** A strategy of this name, set up for the table, the fields' types and the parameters. */
    public static ShardingStrategy create(String name, String table, FieldType[] types, Properties params) {
        ShardingStrategy strategy;
        switch (name == null ? "" : name) {
            case "DateDayStrategy":
                strategy = new DateStrategy("yyMMdd");
                break;
            case "DateMonthStrategy":
                strategy = new DateStrategy("yyyyMM");
                break;
            case "DateYearStrategy":
                strategy = new DateStrategy("yyyy");
                break;
            case "DateModStrategy":
                strategy = new DateModStrategy();
                break;
            case "HashModStrategy":
                strategy = new HashModStrategy();
                break;
            case "IDSequenceStrategy":
                strategy = new IDSequenceStrategy();
                break;
            case "MapStrategy":
                strategy = new MapStrategy();
                break;
            case "custom_strategy":
                strategy = custom(params.getProperty("cust_class"));
                break;
            default:
                throw new IllegalArgumentException("unknown sharding strategy: " + name);
        }
        strategy.init(table, types, params);
        return strategy;
    }

    private static ShardingStrategy custom(String className) {
        if (className == null || className.trim().isEmpty()) {
            throw new IllegalArgumentException("custom strategy needs cust_class");
        }
        try {
            Object o = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            if (!(o instanceof ShardingStrategy)) {
                throw new IllegalArgumentException(className + " is no ShardingStrategy");
            }
            return (ShardingStrategy) o;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create custom strategy " + className + ": " + e, e);
        }
    }

    static void requireOne(FieldType[] types, FieldType type, String strategy) {
        if (types.length != 1 || (type != null && types[0] != type)) {
            throw new IllegalArgumentException(strategy + " takes one " + (type == null ? "" : type.name().toLowerCase() + " ") + "field");
        }
    }

    static int mod(Properties params) {
        String text = params.getProperty("mod");
        int mod;
        try {
            mod = text == null ? 0 : new java.math.BigDecimal(text.trim()).intValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            throw new IllegalArgumentException("mod is no whole number: " + text);
        }
        if (mod <= 0 || mod > XDBConfig.get().getModMax()) {
            throw new IllegalArgumentException("mod must be 1 to " + XDBConfig.get().getModMax() + ": " + text);
        }
        return mod;
    }

    static SimpleDateFormat pattern(Properties params, String defaultPattern) {
        String pattern = params.getProperty("pattern", defaultPattern).trim();
        try {
            return new SimpleDateFormat(pattern);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("wrong pattern: " + pattern);
        }
    }

    /** A date value of a row or of SQL text ("yyyy-MM-dd[ HH:mm:ss]"). */
    static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        String s = String.valueOf(v).trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("no date: " + v);
        }
    }

    static long number(Object v) {
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v).trim());
    }

    /** A date formatted by the strategy's pattern, as a number: 2020-03-05 by yyyyMM is 202003. */
    static final class DateStrategy implements ShardingStrategy {
        private final String defaultPattern;
        private SimpleDateFormat format;

        DateStrategy(String defaultPattern) {
            this.defaultPattern = defaultPattern;
        }

        @Override
        public void init(String table, FieldType[] types, Properties params) {
            requireOne(types, FieldType.DATE, "date strategy");
            format = new SimpleDateFormat(defaultPattern);
        }

        @Override
        public long getIndex(Object[] values) {
            return Long.parseLong(format.format(date(values[0])));
        }

        @Override
        public boolean isMonotonic() {
            return true;
        }
    }

    /** A date formatted by "pattern" (yyyyMMdd), modulo "mod". */
    static final class DateModStrategy implements ShardingStrategy {
        private SimpleDateFormat format;
        private int mod;

        @Override
        public void init(String table, FieldType[] types, Properties params) {
            requireOne(types, FieldType.DATE, "DateModStrategy");
            mod = mod(params);
            format = pattern(params, "yyyyMMdd");
        }

        @Override
        public long getIndex(Object[] values) {
            return Math.floorMod(Long.parseLong(format.format(date(values[0]))), (long) mod);
        }
    }

    /** A number modulo "mod"; any other value by its hash (a date formatted by "pattern" first). */
    static final class HashModStrategy implements ShardingStrategy {
        private SimpleDateFormat format;
        private int mod;

        @Override
        public void init(String table, FieldType[] types, Properties params) {
            requireOne(types, null, "HashModStrategy");
            mod = mod(params);
            format = types[0] == FieldType.DATE ? pattern(params, "yyyyMMdd") : null;
        }

        @Override
        public long getIndex(Object[] values) {
            Object v = values[0];
            if (format != null) {
                return Math.floorMod(format.format(date(v)).hashCode(), mod);
            }
            if (v instanceof Number || String.valueOf(v).matches("-?\\d{1,18}")) {
                return Math.floorMod(number(v), (long) mod);
            }
            return Math.floorMod(String.valueOf(v).hashCode(), mod);
        }
    }

    /** An id of the platform's generator (the stand-in's DB: milliseconds * 1000 + a count) turned into its time, formatted by "pattern" (yyyyMM). */
    static final class IDSequenceStrategy implements ShardingStrategy {
        private SimpleDateFormat format;

        @Override
        public void init(String table, FieldType[] types, Properties params) {
            requireOne(types, FieldType.LONG, "IDSequenceStrategy");
            format = pattern(params, "yyyyMM");
        }

        @Override
        public long getIndex(Object[] values) {
            return Long.parseLong(format.format(new Date(number(values[0]) / 1000)));
        }

        @Override
        public boolean isMonotonic() {
            return true;
        }
    }

    /**
     * The values (dates formatted by "pattern") joined by "delim" make a key; the map table gives each
     * key its index (fkey, findex), and a new key the next one.
     */
    static final class MapStrategy implements ShardingStrategy {
        private String mapTable;
        private String delim;
        private SimpleDateFormat format;

        @Override
        public void init(String table, FieldType[] types, Properties params) {
            if (types.length == 0 || types.length > 3) {
                throw new IllegalArgumentException("MapStrategy takes one to three fields");
            }
            mapTable = TableName.of(table).getMapTable();
            delim = params.getProperty("delim", "#");
            format = pattern(params, "yyyyMMdd");
        }

        @Override
        public long getIndex(Object[] values) {
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < values.length; i++) {
                key.append(i == 0 ? "" : delim).append(values[i] instanceof Date ? format.format((Date) values[i]) : String.valueOf(values[i]));
            }
            Map<String, Long> map = MAP_CACHE.computeIfAbsent(mapTable, t -> new ConcurrentHashMap<>());
            Long index = map.get(key.toString());
            if (index == null) {
                synchronized (MAP_CACHE) {
                    DB.execute(DBRoute.basedata, "CREATE TABLE IF NOT EXISTS " + mapTable + " (fkey VARCHAR(255) PRIMARY KEY, findex BIGINT)");
                    index = DB.query(DBRoute.basedata, "SELECT findex FROM " + mapTable + " WHERE fkey = ?", new Object[]{key.toString()},
                            rs -> rs.next() ? rs.getLong(1) : null);
                    if (index == null) {
                        index = DB.query(DBRoute.basedata, "SELECT COALESCE(MAX(findex) + 1, 0) FROM " + mapTable, rs -> rs.next() ? rs.getLong(1) : 0L);
                        DB.update(DBRoute.basedata, "INSERT INTO " + mapTable + " (fkey, findex) VALUES (?, ?)", new Object[]{key.toString(), index});
                    }
                    map.put(key.toString(), index);
                }
            }
            return index;
        }
    }
}
