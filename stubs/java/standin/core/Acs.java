/*
 * Each request line is split on blanks, with double quotes grouping words, and dispatched by its
 * first word to get, set, add or delete. These work on Store and go through Hooks, answering
 * "status 0", "instance n", path=value lines or a fault with a TR-069 code such as 9003, 9005 or
 * 9007. A set checks every name and typed value and asks each hook concerned in check mode. It
 * stores only if all of them pass, then calls each hook once per object and runs the download
 * diagnostic when its state is Requested. Cancellation is checked before each line, and unanswered
 * lines return to the front of the request file.
 */
package standin.core;

import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.WriteHook;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the ACS: each session reads and empties &lt;core path&gt;/acs-requests.txt, carries
 * out its requests (one a line) and appends the answers to &lt;core path&gt;/acs-responses.txt.
 * Where the request file does not exist the ACS counts as unreachable. The format is in
 * stubs/README.md.
 */
final class Acs {
    static final String REQUESTS = "acs-requests.txt";
    static final String RESPONSES = "acs-responses.txt";

    private static final String DOWNLOAD = "Device.IP.Diagnostics.DownloadDiagnostics.";
    private static final String DELETE_PREFIX = "__delete_object_RPC__:";

    private Acs() {
    }

    /**
     * The part of a session after the Inform.
     * @return Core.OK, Core.RETRY (ACS unreachable) or Core.CANCELED
     */
    static String session(String corePath) {
        if (corePath == null) {
            Log.info("ACS unreachable: no core path");
            return Core.RETRY;
        }
        File requests = new File(corePath, REQUESTS);
        File responses = new File(corePath, RESPONSES);
        if (!requests.isFile()) {
            Log.info("ACS unreachable: " + requests + " does not exist");
            return Core.RETRY;
        }
        List<String> lines;
        try {
            lines = read(requests);
            write(requests, new ArrayList<String>(), false);
        } catch (IOException e) {
            Log.error("ACS unreachable: " + e);
            return Core.RETRY;
        }
        for (int i = 0; i < lines.size(); i++) {
            if (Core.canceled()) {
                putBack(requests, lines.subList(i, lines.size()));
                return Core.CANCELED;
            }
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Log.info("ACS request: " + line);
            List<String> answer = answer(line);
            for (String a : answer) {
                Log.info("ACS answer: " + a);
            }
            List<String> block = new ArrayList<>();
            block.add("> " + line);
            block.addAll(answer);
            block.add("");
            try {
                write(responses, block, true);
            } catch (IOException e) {
                Log.error("Cannot write " + responses + ": " + e);
            }
        }
        return Core.canceled() ? Core.CANCELED : Core.OK;
    }

    private static List<String> read(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static void write(File file, List<String> lines, boolean append) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8)) {
            for (String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
        }
    }

    /**
     * A canceled session leaves its requests not carried out in the file, before any written since.
     */
    private static void putBack(File requests, List<String> rest) {
        try {
            List<String> lines = new ArrayList<>(rest);
            lines.addAll(read(requests));
            write(requests, lines, false);
            Log.info("Canceled: " + rest.size() + " request line(s) left in " + requests);
        } catch (IOException e) {
            Log.error("Cannot write " + requests + ": " + e);
        }
    }

    /* ---------- requests ---------- */

    /**
     * @return the answer lines of one request line
     */
    static List<String> answer(String line) {
        List<String> words = split(line);
        if (words == null || words.isEmpty()) {
            return fault(9003, null);
        }
        String verb = words.get(0).toLowerCase(Locale.ROOT);
        List<String> args = words.subList(1, words.size());
        switch (verb) {
            case "get":
                return get(args);
            case "set":
                return set(args);
            case "add":
                return add(args);
            case "delete":
                return delete(args);
            default:
                return fault(9000, null);
        }
    }

    /**
     * Splits on blanks; a double-quoted part may hold blanks and loses its quotes.
     * @return the words, or null for an unterminated quote
     */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean inWord = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                inWord = true;
            } else if (!quoted && Character.isWhitespace(c)) {
                if (inWord) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (quoted) {
            return null;
        }
        if (inWord) {
            words.add(word.toString());
        }
        return words;
    }

    private static List<String> fault(int code, String text) {
        if (text == null || text.isEmpty()) {
            switch (code) {
                case 9000:
                    text = "Method not supported";
                    break;
                case 9002:
                    text = "Internal error";
                    break;
                case 9003:
                    text = "Invalid arguments";
                    break;
                case 9005:
                    text = "Invalid parameter name";
                    break;
                case 9007:
                    text = "Invalid parameter value";
                    break;
                default:
                    text = "Fault";
                    break;
            }
        }
        List<String> out = new ArrayList<>();
        out.add("fault " + code + " " + text.replace('\n', ' '));
        return out;
    }

    private static List<String> fault(HookResponse response) {
        return fault(Hooks.code(response), response != null ? response.getDescription() : null);
    }

    private static List<String> status0() {
        List<String> out = new ArrayList<>();
        out.add("status 0");
        return out;
    }

    /**
     * GetParameterValues: "path=value" for each parameter, every parameter under a partial path.
     */
    private static List<String> get(List<String> paths) {
        if (paths.isEmpty()) {
            return fault(9003, null);
        }
        List<String> out = new ArrayList<>();
        for (String path : paths) {
            if (!Store.validName(path)) {
                return fault(9005, "Invalid parameter name: " + path);
            }
            HookResponse failure = Hooks.read(path);
            if (failure != null) {
                return fault(failure);
            }
            if (path.endsWith(".")) {
                List<Map.Entry<String, Object>> entries = Store.under(path);
                if (entries.isEmpty() && !Store.isTable(path)) {
                    return fault(9005, "Invalid parameter name: " + path);
                }
                for (Map.Entry<String, Object> e : entries) {
                    out.add(e.getKey() + "=" + e.getValue());
                }
            } else {
                Object value = Store.get(path);
                if (value == null) {
                    return fault(9005, "Invalid parameter name: " + path);
                }
                out.add(path + "=" + value);
            }
        }
        return out;
    }

    /**
     * SetParameterValues: every write hook concerned checks each parameter (any answer but
     * SUCCESS refuses the whole request and nothing is stored), the values are stored, then each
     * hook concerned is called once per object path with the first parameter set there.
     */
    private static List<String> set(List<String> pairs) {
        if (pairs.isEmpty()) {
            return fault(9003, null);
        }
        List<String> paths = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                return fault(9003, "Invalid arguments: " + pair);
            }
            String path = pair.substring(0, eq);
            String text = pair.substring(eq + 1);
            if (!Store.validName(path) || path.endsWith(".") || path.indexOf('.') < 0
                    || !Store.instancesExist(path)) {
                return fault(9005, "Invalid parameter name: " + path);
            }
            try {
                values.add(Schema.typed(path, text, Store.get(path)));
            } catch (IllegalArgumentException e) {
                return fault(9007, "Invalid parameter value: " + path + "=" + text);
            }
            paths.add(path);
            texts.add(text);
        }

        for (int i = 0; i < paths.size(); i++) {
            String object = objectOf(paths.get(i));
            for (WriteHook hook : Hooks.writeHooks(object)) {
                HookResponse r = Hooks.write(hook, object, nameOf(paths.get(i)), texts.get(i), true);
                if (Hooks.code(r) != 0) {
                    return fault(r);
                }
            }
        }

        for (int i = 0; i < paths.size(); i++) {
            Store.put(paths.get(i), values.get(i));
        }

        List<Hooks.Target> targets = new ArrayList<>();
        List<Integer> firsts = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            String object = objectOf(paths.get(i));
            for (WriteHook hook : Hooks.writeHooks(object)) {
                boolean known = false;
                for (Hooks.Target t : targets) {
                    known |= t.hook == hook && t.objectPath.equals(object);
                }
                if (!known) {
                    targets.add(new Hooks.Target(hook, object));
                    firsts.add(i);
                }
            }
        }
        HookResponse failure = null;
        for (int k = 0; k < targets.size(); k++) {
            int i = firsts.get(k);
            Hooks.Target t = targets.get(k);
            HookResponse r = Hooks.write(t.hook, t.objectPath, nameOf(paths.get(i)), texts.get(i), false);
            if (failure == null && Hooks.code(r) != 0) {
                failure = r;
            }
        }
        List<String> answer = failure != null ? fault(failure) : status0();

        if ("Requested".equals(Store.get(DOWNLOAD + "DiagnosticsState"))) {
            Download.run(DOWNLOAD, Core.events());
        }
        return answer;
    }

    /**
     * AddObject: a new instance of the table, with the schema's defaults.
     */
    private static List<String> add(List<String> args) {
        if (args.size() != 1) {
            return fault(9003, null);
        }
        String table = args.get(0);
        if (!Store.validName(table) || !table.endsWith(".") || !Store.instancesExist(table)
                || !Store.isTable(table)) {
            return fault(9005, "Invalid parameter name: " + table);
        }
        List<String> out = new ArrayList<>();
        out.add("instance " + Store.addInstance(table));
        return out;
    }

    /**
     * DeleteObject: the table's write hooks are told with value "__delete_object_RPC__:&lt;instance
     * path&gt;."; an answer other than SUCCESS keeps the instance.
     */
    private static List<String> delete(List<String> args) {
        if (args.size() != 1) {
            return fault(9003, null);
        }
        String path = args.get(0);
        String object = path.endsWith(".") ? path.substring(0, path.length() - 1) : "";
        int dot = object.lastIndexOf('.');
        if (!Store.validName(path) || dot < 0 || !Schema.isNumber(object.substring(dot + 1))
                || !Store.instancesExist(path)) {
            return fault(9005, "Invalid parameter name: " + path);
        }
        String table = object.substring(0, dot + 1);
        int n = Integer.parseInt(object.substring(dot + 1));
        String tableObject = object.substring(0, dot);
        for (WriteHook hook : Hooks.writeHooks(tableObject)) {
            HookResponse r = Hooks.write(hook, tableObject, null, DELETE_PREFIX + path, false);
            if (Hooks.code(r) != 0) {
                return fault(r);
            }
        }
        if (!Store.deleteInstance(table, n)) {
            return fault(9005, "Invalid parameter name: " + path);
        }
        return status0();
    }

    /**
     * @return the object path of a parameter, e.g. "Device.WiFi.SSID.2" for "Device.WiFi.SSID.2.Enable"
     */
    private static String objectOf(String path) {
        return path.substring(0, path.lastIndexOf('.'));
    }

    private static String nameOf(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }
}
