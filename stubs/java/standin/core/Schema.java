package standin.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the core's datamodel definition: the types and defaults of the parameters listed in
 * standin/datamodel.txt (one "path type [default]" a line, "{i}" standing for an instance number).
 */
final class Schema {

    /**
     * One parameter: its type (string, boolean, int, unsignedInt, long) and its default as text, or
     * null when it has none.
     */
    static final class Entry {
        final String type;
        final String text;

        Entry(String type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    private static final String RESOURCE = "/standin/datamodel.txt";
    private static final Map<String, Entry> entries = load();

    private Schema() {
    }

    private static Map<String, Entry> load() {
        Map<String, Entry> map = new LinkedHashMap<>();
        InputStream in = Schema.class.getResourceAsStream(RESOURCE);
        if (in == null) {
            Log.error("datamodel schema " + RESOURCE + " not found");
            return map;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\s+", 3);
                if (parts.length < 2) {
                    continue;
                }
                String text = null;
                if (parts.length == 3) {
                    text = parts[2];
                    // "" stands for the empty text
                    if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
                        text = text.substring(1, text.length() - 1);
                    }
                }
                map.put(parts[0], new Entry(parts[1], text));
            }
        } catch (IOException e) {
            Log.error("datamodel schema " + RESOURCE + ": " + e.getMessage());
        }
        return map;
    }

    /**
     * @return every entry, keyed by its path ("{i}" for instance numbers), in file order
     */
    static Map<String, Entry> all() {
        return Collections.unmodifiableMap(entries);
    }

    /**
     * @return the path with every instance number turned into "{i}", e.g. "Device.WiFi.SSID.{i}.Enable"
     */
    static String normalize(String path) {
        String[] segments = path.split("\\.", -1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                out.append('.');
            }
            out.append(isNumber(segments[i]) ? "{i}" : segments[i]);
        }
        return out.toString();
    }

    static boolean isNumber(String segment) {
        if (segment.isEmpty() || segment.length() > 9) {
            return false;
        }
        for (int i = 0; i < segment.length(); i++) {
            if (!Character.isDigit(segment.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the schema type of a parameter path, or null when the schema does not list it
     */
    static String type(String path) {
        Entry entry = entries.get(normalize(path));
        return entry != null ? entry.type : null;
    }

    /**
     * @return true when the schema lists a parameter under this table path, e.g. "Device.WiFi.SSID."
     */
    static boolean hasTable(String tablePath) {
        String prefix = normalize(tablePath) + "{i}.";
        for (String path : entries.keySet()) {
            if (path.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The value a text stands for at a path: typed by the schema, else by the type of the value
     * already stored there, else kept as text.
     * @throws IllegalArgumentException if the text is not a value of that type
     */
    static Object typed(String path, String text, Object current) {
        String type = type(path);
        if (type == null && current != null) {
            type = typeOf(current);
        }
        return convert(type, text);
    }

    static Object convert(String type, String text) {
        if (type == null) {
            return text;
        }
        String t = text.trim();
        switch (type) {
            case "boolean":
                if (t.equals("1") || t.equalsIgnoreCase("true")) {
                    return Boolean.TRUE;
                }
                if (t.equals("0") || t.equalsIgnoreCase("false")) {
                    return Boolean.FALSE;
                }
                throw new IllegalArgumentException("not a boolean: " + text);
            case "int":
                return Integer.parseInt(t);
            case "unsignedInt": {
                int value = Integer.parseInt(t);
                if (value < 0) {
                    throw new IllegalArgumentException("not an unsignedInt: " + text);
                }
                return value;
            }
            case "long":
                return Long.parseLong(t);
            case "double":
                return Double.parseDouble(t);
            default:
                return text;
        }
    }

    private static String typeOf(Object value) {
        if (value instanceof Boolean) {
            return "boolean";
        }
        if (value instanceof Integer) {
            return "int";
        }
        if (value instanceof Long) {
            return "long";
        }
        if (value instanceof Double || value instanceof Float) {
            return "double";
        }
        return null;
    }
}
