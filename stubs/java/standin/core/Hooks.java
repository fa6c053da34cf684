package standin.core;

import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.HookType;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.ReadHookRequest;
import com.cydalor.torrofen.datamodel.WriteHook;
import com.cydalor.torrofen.datamodel.WriteHookRequest;
import com.cydalor.torrofen.type.CWMPResultCode;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the core's hook registry: finds the hooks a path concerns and calls them with the
 * requests the core builds (HookInfo through its package-private builder). Hooks never run
 * recursively: inside a running hook the datamodel is read from the store only.
 */
final class Hooks {
    private static final List<ReadHook> readHooks = new CopyOnWriteArrayList<>();
    private static final List<WriteHook> writeHooks = new CopyOnWriteArrayList<>();

    private static final ThreadLocal<Boolean> running = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    /* HookInfo.HookInfoBuilder and the request constructors, package-private in the SDK */
    private static final Constructor<?> newBuilder;
    private static final Method withObjectName;
    private static final Method withParameterName;
    private static final Method withValue;
    private static final Method withChecking;
    private static final Method build;
    private static final Constructor<ReadHookRequest> newReadRequest;
    private static final Constructor<WriteHookRequest> newWriteRequest;

    static {
        try {
            ClassLoader loader = ReadHookRequest.class.getClassLoader();
            Class<?> info = Class.forName("com.cydalor.torrofen.datamodel.HookInfo", false, loader);
            Class<?> builder = Class.forName("com.cydalor.torrofen.datamodel.HookInfo$HookInfoBuilder", false, loader);
            newBuilder = builder.getDeclaredConstructor();
            withObjectName = builder.getDeclaredMethod("withObjectName", String.class);
            withParameterName = builder.getDeclaredMethod("withParameterName", String.class);
            withValue = builder.getDeclaredMethod("withValue", String.class);
            withChecking = builder.getDeclaredMethod("withChecking", boolean.class);
            build = builder.getDeclaredMethod("build", HookType.class);
            newReadRequest = ReadHookRequest.class.getDeclaredConstructor(info, Object.class);
            newWriteRequest = WriteHookRequest.class.getDeclaredConstructor(info, Object.class);
            newBuilder.setAccessible(true);
            withObjectName.setAccessible(true);
            withParameterName.setAccessible(true);
            withValue.setAccessible(true);
            withChecking.setAccessible(true);
            build.setAccessible(true);
            newReadRequest.setAccessible(true);
            newWriteRequest.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * A write hook and the object path it is called for.
     */
    static final class Target {
        final WriteHook hook;
        final String objectPath;

        Target(WriteHook hook, String objectPath) {
            this.hook = hook;
            this.objectPath = objectPath;
        }
    }

    private Hooks() {
    }

    static void clear() {
        readHooks.clear();
        writeHooks.clear();
    }

    static void addRead(ReadHook hook) {
        readHooks.add(hook);
    }

    static void addWrite(WriteHook hook) {
        writeHooks.add(hook);
    }

    /**
     * @return the object path a hook name serves, without its trailing dot
     */
    private static String objectOf(String name) {
        return name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
    }

    /**
     * @return a pattern of the object path, "{i}" matching any instance number
     */
    private static Pattern patternOf(String objectPath) {
        StringBuilder regex = new StringBuilder();
        String[] parts = objectPath.split("\\{i\\}", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append("\\d+");
            }
            if (!parts[i].isEmpty()) {
                regex.append(Pattern.quote(parts[i]));
            }
        }
        return Pattern.compile(regex.toString());
    }

    /**
     * Runs the read hooks a read of path concerns: those whose object holds the path (called with
     * the parameter read) and, for a partial path, those whose object lies under it (called with
     * no parameter). Nothing runs from inside a running hook.
     * @return the first answer that is not SUCCESS, or null
     */
    static HookResponse read(String path) {
        if (running.get()) {
            return null;
        }
        HookResponse failure = null;
        boolean partial = path.endsWith(".");
        for (ReadHook hook : readHooks) {
            String name = hook.name();
            if (name == null) {
                continue;
            }
            String object = objectOf(name);
            Matcher m = patternOf(object).matcher(path);
            if (m.lookingAt() && (m.end() == path.length() || path.charAt(m.end()) == '.')) {
                String rest = m.end() + 1 < path.length() ? path.substring(m.end() + 1) : "";
                String parameter = rest.isEmpty() || rest.endsWith(".") ? null : rest;
                failure = first(failure, call(hook, path.substring(0, m.end()), parameter));
            } else if (partial) {
                for (String objectPath : Store.expand(object)) {
                    if ((objectPath + ".").startsWith(path)) {
                        failure = first(failure, call(hook, objectPath, null));
                    }
                }
            }
        }
        return failure;
    }

    private static HookResponse first(HookResponse failure, HookResponse response) {
        if (failure == null && code(response) != 0) {
            return response;
        }
        return failure;
    }

    private static HookResponse call(ReadHook hook, String objectPath, String parameter) {
        Boolean was = running.get();
        running.set(Boolean.TRUE);
        try {
            Object info = info(objectPath, parameter, null, false, HookType.READ);
            HookResponse response = hook.hook(newReadRequest.newInstance(info, Core.context()));
            return response != null ? response : thrown(hook, new NullPointerException("no answer"));
        } catch (Throwable t) {
            return thrown(hook, t);
        } finally {
            running.set(was);
        }
    }

    /**
     * @return the write hooks concerned by an object path ("Device.WiFi.SSID.2"): those whose
     * object is that path, "{i}" matching any instance number
     */
    static List<WriteHook> writeHooks(String objectPath) {
        List<WriteHook> out = new ArrayList<>();
        for (WriteHook hook : writeHooks) {
            String name = hook.name();
            if (name != null && patternOf(objectOf(name)).matcher(objectPath).matches()) {
                out.add(hook);
            }
        }
        return out;
    }

    static HookResponse write(WriteHook hook, String objectPath, String parameter, String value, boolean checking) {
        Boolean was = running.get();
        running.set(Boolean.TRUE);
        try {
            Object info = info(objectPath, parameter, value, checking, HookType.WRITE);
            return hook.hook(newWriteRequest.newInstance(info, Core.context()));
        } catch (Throwable t) {
            return thrown(hook, t);
        } finally {
            running.set(was);
        }
    }

    private static Object info(String objectPath, String parameter, String value, boolean checking, HookType type)
            throws ReflectiveOperationException {
        Object builder = newBuilder.newInstance();
        withObjectName.invoke(builder, objectPath);
        withParameterName.invoke(builder, parameter);
        withValue.invoke(builder, value);
        withChecking.invoke(builder, checking);
        return build.invoke(builder, type);
    }

    private static HookResponse thrown(Object hook, Throwable t) {
        Log.error(hook.getClass().getName() + " failed: " + t);
        return new HookResponse.Builder()
                .withResultCode(CWMPResultCode.INTERNAL_ERROR)
                .withDescription(t.toString())
                .build();
    }

    /**
     * @return the fault code of an answer: 0 for SUCCESS, 9002 for no answer
     */
    static int code(HookResponse response) {
        if (response == null || response.getResultCode() == null) {
            return CWMPResultCode.INTERNAL_ERROR.getValue();
        }
        return response.getResultCode().getValue();
    }
}
