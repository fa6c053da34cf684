package standin.core;

import com.cydalor.torrofen.AxEvents;
import com.cydalor.torrofen.type.TR69Event;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the core's engine: start and finish, the event queue, the periodic and retry
 * timers, the sessions and the Cycle object that records them, the environment and the Android
 * Context. The state below is guarded by lock, which is never held while a hook runs; sessionLock
 * serialises the sessions only.
 */
final class Core {
    static final String VERSION = "torrofen-core-standin 1.0";

    static final String SOFTWARE_VERSION = "Device.DeviceInfo.SoftwareVersion";
    private static final String CYCLE = "Device.DeviceInfo.X_CYDALOR-COM_Cycle.";
    private static final int FIRST_RETRY_DELAY = 5;
    private static final int MAX_SESSIONS_PER_EXECUTE = 16;

    static final String OK = "OK";
    static final String RETRY = "Retry";
    static final String CANCELED = "Canceled";

    private static final Object lock = new Object();
    private static final Object sessionLock = new Object();

    private static boolean started;
    private static long lastHandle;
    private static final EnumSet<TR69Event> queue = EnumSet.noneOf(TR69Event.class);
    /* Monotonic times in ms, 0 for none */
    private static long periodicAt;
    private static long retryAt;
    private static boolean sessionRunning;
    private static boolean cancelRequested;
    private static boolean cancelRetry;
    private static String corePath;
    private static AxEvents events;

    private static volatile Object context;
    private static final Map<String, Object> env = Collections.synchronizedMap(new HashMap<String, Object>());

    private Core() {
    }

    private static long now() {
        return System.nanoTime() / 1000000L;
    }

    /* ---------- environment and context (kept across core_start) ---------- */

    static void envSet(String name, Object value) {
        env.put(name, value);
    }

    static Object envGet(String name) {
        return env.get(name);
    }

    static void setContext(Object context) {
        Core.context = context;
    }

    static Object context() {
        return context;
    }

    /* ---------- start and finish ---------- */

    /**
     * Starts afresh from the settings' JSON (AxSettings.toJson): datamodel, hooks, tables, events
     * and handles are cleared, the environment is kept.
     * @return the handle core_finish takes
     */
    static long start(String json, AxEvents axEvents) {
        JsonObject root;
        try {
            root = json != null ? JsonParser.parseString(json).getAsJsonObject() : null;
        } catch (RuntimeException e) {
            root = null;
        }
        if (root == null) {
            Errors.set(Errors.INVALID_SETTINGS);
            return -1;
        }
        synchronized (lock) {
            started = false;
            queue.clear();
            periodicAt = 0;
            retryAt = 0;
            cancelRequested = false;
            lock.notifyAll();
        }
        Hooks.clear();
        Store.reset();
        Store.put(SOFTWARE_VERSION, VERSION);

        boolean boot = false;
        JsonObject transport = object(root, "transport");
        if (transport != null) {
            if (transport.has("periodic")) {
                Store.put(Store.PERIODIC_INTERVAL, transport.get("periodic").getAsInt());
            }
            boot = transport.has("boot") && transport.get("boot").getAsBoolean();
        }
        JsonObject datamodel = object(root, "datamodel");
        if (datamodel != null && datamodel.has("objects") && datamodel.get("objects").isJsonArray()) {
            for (JsonElement element : datamodel.getAsJsonArray("objects")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                    if (!e.getValue().isJsonNull() && Store.validName(e.getKey())) {
                        Store.put(e.getKey(), settingsValue(e.getKey(), e.getValue()));
                    }
                }
            }
        }
        JsonObject core = object(root, "core");
        String path = null;
        if (core != null && core.has("path") && !core.get("path").isJsonNull()) {
            path = core.get("path").getAsString();
        } else if (env.get("core.path") instanceof String) {
            path = (String) env.get("core.path");
        }

        long h;
        synchronized (lock) {
            corePath = path;
            events = axEvents;
            if (boot) {
                queue.add(TR69Event.BOOT);
            }
            started = true;
            h = ++lastHandle;
            cycleNextEvent();
            lock.notifyAll();
        }
        periodicChanged();
        Log.print("debug", "Core started, core path " + path);
        return h;
    }

    private static JsonObject object(JsonObject parent, String name) {
        JsonElement e = parent.get(name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /**
     * A settings value is typed like an ACS value; a JSON number or boolean the schema does not
     * type keeps its own type.
     */
    private static Object settingsValue(String path, JsonElement value) {
        if (!value.isJsonPrimitive()) {
            return value.toString();
        }
        JsonPrimitive p = value.getAsJsonPrimitive();
        if (Schema.type(path) != null) {
            try {
                return Schema.typed(path, p.getAsString(), null);
            } catch (IllegalArgumentException e) {
                return p.getAsString();
            }
        }
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            BigDecimal d = p.getAsBigDecimal();
            try {
                return d.intValueExact();
            } catch (ArithmeticException e1) {
                try {
                    return d.longValueExact();
                } catch (ArithmeticException e2) {
                    return d.doubleValue();
                }
            }
        }
        return p.getAsString();
    }

    /** The stand-in runs one core a process, so any handle finishes it. */
    static int finish(long h) {
        synchronized (lock) {
            if (!started) {
                Errors.set(Errors.NOT_STARTED);
                return -1;
            }
            started = false;
            lock.notifyAll();
        }
        Log.print("debug", "Core finished");
        return 0;
    }

    /* ---------- events and timers ---------- */

    static int schedule(TR69Event event) {
        if (event == null) {
            Errors.set(Errors.INVALID_ARGUMENT);
            return -1;
        }
        synchronized (lock) {
            if (!started) {
                Errors.set(Errors.NOT_STARTED);
                return -1;
            }
            queue.add(event);
            cycleNextEvent();
            lock.notifyAll();
        }
        return 0;
    }

    /**
     * Queues an event of the core's own (DIAGNOSTICS COMPLETE).
     */
    static void queue(TR69Event event) {
        synchronized (lock) {
            queue.add(event);
            cycleNextEvent();
            lock.notifyAll();
        }
    }

    /**
     * Restarts the periodic timer from now with the stored PeriodicInformInterval (0: none).
     */
    static void periodicChanged() {
        int seconds = periodicSeconds();
        synchronized (lock) {
            periodicAt = seconds > 0 ? now() + seconds * 1000L : 0;
            lock.notifyAll();
        }
    }

    private static int periodicSeconds() {
        return intValue(Store.get(Store.PERIODIC_INTERVAL), 0);
    }

    private static int intValue(Object value, int otherwise) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return otherwise;
    }

    /**
     * NextEvent: the ordinal of the first queued event, PERIODIC when none is (lock held).
     */
    private static void cycleNextEvent() {
        TR69Event next = queue.isEmpty() ? TR69Event.PERIODIC : queue.iterator().next();
        Store.put(CYCLE + "NextEvent", next.ordinal());
    }

    /**
     * A session is due when the retry time is reached, or, with no retry pending, when events are
     * queued or the periodic time is reached (lock held).
     */
    private static boolean due(long now) {
        if (retryAt != 0) {
            return now >= retryAt;
        }
        return !queue.isEmpty() || (periodicAt != 0 && now >= periodicAt);
    }

    /**
     * @return when the next session is due, or 0 for never (lock held)
     */
    private static long dueAt() {
        if (retryAt != 0) {
            return retryAt;
        }
        if (!queue.isEmpty()) {
            return now();
        }
        return periodicAt;
    }

    /* ---------- sessions ---------- */

    /**
     * Without waitNext, runs every session due now; with it, waits for the next due session (or
     * core_finish), runs it and returns.
     */
    static int execute(boolean waitNext) {
        synchronized (lock) {
            if (!started) {
                Errors.set(Errors.NOT_STARTED);
                return -1;
            }
        }
        if (waitNext) {
            synchronized (lock) {
                try {
                    while (started && !due(now())) {
                        long at = dueAt();
                        if (at == 0) {
                            lock.wait();
                        } else {
                            lock.wait(Math.max(1, at - now()));
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    Errors.set(Errors.INTERRUPTED);
                    return -1;
                }
                if (!started) {
                    return 0;
                }
            }
            session();
            return 0;
        }
        for (int i = 0; i < MAX_SESSIONS_PER_EXECUTE; i++) {
            synchronized (lock) {
                if (!started || !due(now())) {
                    break;
                }
            }
            session();
        }
        return 0;
    }

    /**
     * Asks the running session, if any, to end as Canceled; with retry its events stay queued.
     */
    static int cancel(boolean retry) {
        synchronized (lock) {
            if (sessionRunning) {
                cancelRequested = true;
                cancelRetry = retry;
            }
        }
        return 0;
    }

    static boolean canceled() {
        synchronized (lock) {
            return cancelRequested;
        }
    }

    static AxEvents events() {
        synchronized (lock) {
            return events;
        }
    }

    /**
     * One session: informs with the queued events, carries out the ACS stand-in's requests and
     * records the outcome in the Cycle object.
     */
    private static void session() {
        synchronized (sessionLock) {
            EnumSet<TR69Event> informed;
            String path;
            synchronized (lock) {
                long now = now();
                if (!started || !due(now)) {
                    return;
                }
                retryAt = 0;
                if (periodicAt != 0 && now >= periodicAt) {
                    queue.add(TR69Event.PERIODIC);
                    periodicAt = now + periodicSeconds() * 1000L;
                }
                informed = EnumSet.copyOf(queue.isEmpty() ? EnumSet.of(TR69Event.PERIODIC) : queue);
                queue.addAll(informed);
                sessionRunning = true;
                cancelRequested = false;
                cancelRetry = false;
                path = corePath;
            }
            StringBuilder codes = new StringBuilder();
            for (TR69Event e : informed) {
                codes.append(codes.length() > 0 ? ", " : "").append(e.getCode());
            }
            Log.info("Inform: " + codes);

            String outcome = RETRY;
            try {
                outcome = Acs.session(path);
            } finally {
                end(outcome, informed);
            }
        }
    }

    private static void end(String outcome, EnumSet<TR69Event> informed) {
        int delay = intValue(Store.get(CYCLE + "RetryDelay"), 0);
        synchronized (lock) {
            sessionRunning = false;
            if (cancelRequested) {
                outcome = CANCELED;
            }
            if (outcome.equals(OK)) {
                queue.removeAll(informed);
                delay = 0;
            } else if (outcome.equals(RETRY)) {
                int max = intValue(Store.get(CYCLE + "MaxRetryDelay"), 0);
                delay = delay == 0 ? FIRST_RETRY_DELAY : delay * 2;
                if (max > 0 && delay > max) {
                    delay = max;
                }
                retryAt = now() + delay * 1000L;
            } else if (!cancelRetry) {
                queue.removeAll(informed);
            }
            cancelRequested = false;
            Store.put(CYCLE + "State", outcome);
            Store.put(CYCLE + "RetryDelay", delay);
            cycleNextEvent();
            lock.notifyAll();
        }
        Log.info("Session ended: " + outcome);
    }
}
