package standin.core;

import com.cydalor.torrofen.datamodel.ObjectParam;
import com.cydalor.torrofen.datamodel.ObjectTemplate;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Stand-in for the core's datamodel store: parameter path -> value, the tables with their
 * instances, and the instance handles (table id in the high 32 bits, instance number in the low
 * ones, 0 standing before the first instance).
 */
final class Store {
    static final String PERIODIC_INTERVAL = "Device.ManagementServer.PeriodicInformInterval";

    private static final ConcurrentSkipListMap<String, Object> values = new ConcurrentSkipListMap<>(Store::compare);

    /* Tables, guarded by tableLock: path ("Device.WiFi.SSID.") -> instance numbers; id - 1 -> path */
    private static final Object tableLock = new Object();
    private static final Map<String, TreeSet<Integer>> tables = new HashMap<>();
    private static final Map<String, Integer> highest = new HashMap<>();
    private static final List<String> tableIds = new ArrayList<>();

    private Store() {
    }

    /**
     * Paths in datamodel order: segment by segment, instance numbers by their value.
     */
    private static int compare(String a, String b) {
        String[] x = a.split("\\.", -1);
        String[] y = b.split("\\.", -1);
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c;
            if (Schema.isNumber(x[i]) && Schema.isNumber(y[i])) {
                c = Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i]));
            } else {
                c = x[i].compareTo(y[i]);
            }
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(x.length, y.length);
    }

    /**
     * Empties the store and the tables, then sets the schema's defaults and a count of 0 for each
     * table the schema lists outside any instance.
     */
    static void reset() {
        values.clear();
        synchronized (tableLock) {
            tables.clear();
            highest.clear();
            tableIds.clear();
            for (Map.Entry<String, Schema.Entry> e : Schema.all().entrySet()) {
                String path = e.getKey();
                int i = path.indexOf("{i}");
                if (i < 0) {
                    if (e.getValue().text != null) {
                        values.put(path, Schema.convert(e.getValue().type, e.getValue().text));
                    }
                } else {
                    register(path.substring(0, i));
                }
            }
        }
    }

    static boolean validName(String path) {
        return path != null && !path.isEmpty() && path.matches("[A-Za-z0-9._-]+");
    }

    static Object get(String path) {
        return values.get(path);
    }

    /**
     * Stores a value; a new PeriodicInformInterval moves the periodic timer.
     */
    static void put(String path, Object value) {
        values.put(path, value);
        if (path.equals(PERIODIC_INTERVAL)) {
            Core.periodicChanged();
        }
    }

    /**
     * @return the parameters under a partial path ("Device.WiFi."), in datamodel order
     */
    static List<Map.Entry<String, Object>> under(String prefix) {
        List<Map.Entry<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                out.add(e);
            }
        }
        return out;
    }

    /**
     * Creates the object "parent.name." with its parameters' defaults (a null default as "").
     */
    static int addTemplate(ObjectTemplate template) {
        ObjectParam[] params;
        try {
            Method getParams = ObjectTemplate.class.getDeclaredMethod("getParams");
            getParams.setAccessible(true);
            params = (ObjectParam[]) getParams.invoke(template);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        String parent = template.getParent();
        String name = template.getName();
        if (parent == null || name == null) {
            Errors.set(Errors.INVALID_ARGUMENT);
            return -1;
        }
        if (parent.endsWith(".")) {
            parent = parent.substring(0, parent.length() - 1);
        }
        if (name.endsWith(".")) {
            name = name.substring(0, name.length() - 1);
        }
        String object = parent + "." + name + ".";
        for (ObjectParam p : params) {
            if (p == null || !validName(object + p.getName())) {
                Errors.set(Errors.INVALID_ARGUMENT);
                return -1;
            }
        }
        for (ObjectParam p : params) {
            put(object + p.getName(), p.getValue() != null ? p.getValue() : "");
        }
        return 0;
    }

    /* ---------- tables ---------- */

    /**
     * @return the table's id, registering it first if it is new (tableLock held)
     */
    private static int register(String table) {
        if (!tables.containsKey(table)) {
            tables.put(table, new TreeSet<Integer>());
            highest.put(table, 0);
            tableIds.add(table);
            values.put(countPath(table), 0);
        }
        return tableIds.indexOf(table) + 1;
    }

    /**
     * @return e.g. "Device.WiFi.SSIDNumberOfEntries" for "Device.WiFi.SSID."
     */
    private static String countPath(String table) {
        return table.substring(0, table.length() - 1) + "NumberOfEntries";
    }

    /**
     * Makes instance n of a table and sets the schema defaults of its parameters (tableLock held).
     */
    private static void create(String table, int n) {
        TreeSet<Integer> set = tables.get(table);
        set.add(n);
        highest.put(table, Math.max(highest.get(table), n));
        String prefix = Schema.normalize(table) + "{i}.";
        for (Map.Entry<String, Schema.Entry> e : Schema.all().entrySet()) {
            String path = e.getKey();
            if (path.startsWith(prefix) && e.getValue().text != null) {
                String rest = path.substring(prefix.length());
                if (!rest.contains("{i}")) {
                    values.put(table + n + "." + rest, Schema.convert(e.getValue().type, e.getValue().text));
                }
            }
        }
        values.put(countPath(table), set.size());
    }

    /**
     * Drops an instance: its parameters and the tables under it (tableLock held).
     */
    private static void drop(String table, int n) {
        String prefix = table + n + ".";
        values.keySet().removeIf(path -> path.startsWith(prefix));
        for (Map.Entry<String, TreeSet<Integer>> e : tables.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                e.getValue().clear();
            }
        }
        TreeSet<Integer> set = tables.get(table);
        set.remove(n);
        values.put(countPath(table), set.size());
    }

    private static long handle(int id, int n) {
        return ((long) id << 32) | n;
    }

    /**
     * @return the table path of a handle, or null (error set) when the handle is unknown
     */
    private static String tableOf(long handle) {
        int id = (int) (handle >>> 32);
        int n = (int) handle;
        if (handle < 0 || n < 0 || id < 1 || id > tableIds.size()) {
            Errors.set(Errors.INVALID_HANDLE);
            return null;
        }
        return tableIds.get(id - 1);
    }

    /**
     * @return the instance numbers of a table, empty for an unknown table
     */
    static List<Integer> instances(String table) {
        synchronized (tableLock) {
            TreeSet<Integer> set = tables.get(table);
            return set != null ? new ArrayList<>(set) : Collections.<Integer>emptyList();
        }
    }

    /**
     * @return every existing object path a hook name stands for, e.g. "Device.WiFi.SSID.{i}" ->
     * "Device.WiFi.SSID.1", "Device.WiFi.SSID.2"
     */
    static List<String> expand(String pattern) {
        int i = pattern.indexOf("{i}");
        if (i < 0) {
            return Collections.singletonList(pattern);
        }
        String table = pattern.substring(0, i);
        List<String> out = new ArrayList<>();
        for (int n : instances(table)) {
            out.addAll(expand(table + n + pattern.substring(i + 3)));
        }
        return out;
    }

    /**
     * @return true when a table path names a table: known here or listed by the schema
     */
    static boolean isTable(String table) {
        synchronized (tableLock) {
            if (tables.containsKey(table)) {
                return true;
            }
        }
        return Schema.hasTable(table);
    }

    /**
     * @return true when every instance number in the path names an existing instance
     */
    static boolean instancesExist(String path) {
        String[] segments = path.split("\\.", -1);
        StringBuilder table = new StringBuilder();
        synchronized (tableLock) {
            for (String segment : segments) {
                if (table.length() > 0 && Schema.isNumber(segment)) {
                    TreeSet<Integer> set = tables.get(table.toString());
                    if (set == null || !set.contains(Integer.parseInt(segment))) {
                        return false;
                    }
                }
                table.append(segment).append('.');
            }
        }
        return true;
    }

    static long objectInstance(String table) {
        if (!validName(table)) {
            Errors.set(Errors.INVALID_ARGUMENT);
            return -1;
        }
        if (!table.endsWith(".")) {
            table = table + ".";
        }
        synchronized (tableLock) {
            return handle(register(table), 0);
        }
    }

    /**
     * @return the handle of the instance after this one, made (numbered one after it) if absent
     */
    static long nextInstance(long handle) {
        synchronized (tableLock) {
            String table = tableOf(handle);
            if (table == null) {
                return -1;
            }
            int n = (int) handle;
            Integer next = tables.get(table).higher(n);
            if (next == null) {
                next = n + 1;
                create(table, next);
            }
            return handle((int) (handle >>> 32), next);
        }
    }

    /**
     * @return the instance path of a handle with a trailing dot, or null (error set)
     */
    private static String instanceOf(long handle) {
        String table = tableOf(handle);
        if (table == null) {
            return null;
        }
        int n = (int) handle;
        if (!tables.get(table).contains(n)) {
            Errors.set(Errors.NO_SUCH_INSTANCE);
            return null;
        }
        return table + n + ".";
    }

    static int instanceSet(long handle, String name, Object value) {
        String path;
        synchronized (tableLock) {
            path = instanceOf(handle);
        }
        if (path == null) {
            return -1;
        }
        if (!validName(name) || name.endsWith(".") || value == null) {
            Errors.set(Errors.INVALID_ARGUMENT);
            return -1;
        }
        put(path + name, value);
        return 0;
    }

    static String instancePath(long handle) {
        synchronized (tableLock) {
            String path = instanceOf(handle);
            return path != null ? path.substring(0, path.length() - 1) : null;
        }
    }

    /**
     * Drops every instance after the handle's one (every instance for a handle before the first).
     */
    static int deleteNext(long handle) {
        synchronized (tableLock) {
            String table = tableOf(handle);
            if (table == null) {
                return -1;
            }
            for (int n : new ArrayList<>(tables.get(table).tailSet((int) handle, false))) {
                drop(table, n);
            }
            return 0;
        }
    }

    /**
     * AddObject: makes the instance after the highest ever made in the table.
     * @return the new instance number
     */
    static int addInstance(String table) {
        synchronized (tableLock) {
            register(table);
            int n = highest.get(table) + 1;
            create(table, n);
            return n;
        }
    }

    /**
     * @return true when the instance existed and is dropped
     */
    static boolean deleteInstance(String table, int n) {
        synchronized (tableLock) {
            TreeSet<Integer> set = tables.get(table);
            if (set == null || !set.contains(n)) {
                return false;
            }
            drop(table, n);
            return true;
        }
    }
}
