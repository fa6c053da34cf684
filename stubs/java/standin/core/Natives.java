package standin.core;

import com.cydalor.torrofen.AxEvents;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.ObjectTemplate;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.WriteHook;
import com.cydalor.torrofen.type.TR69Event;

/**
 * Stand-in for the core's native entry points: stubs/native/torrofen.c hands every native of
 * com.cydalor.torrofen.jni.JNI and com.cydalor.torrofen.android.jni.JNI to the method of the same
 * name here. Every call but get_last_error and strerror clears the calling thread's last error
 * first; a failure sets it and returns -1 (or null).
 */
final class Natives {
    private Natives() {
    }

    static long core_start(String json, AxEvents events) {
        Errors.reset();
        return Core.start(json, events);
    }

    static int core_finish(long instance) {
        Errors.reset();
        return Core.finish(instance);
    }

    static int core_execute(boolean waitNext) {
        Errors.reset();
        return Core.execute(waitNext);
    }

    static int dm_set(String path, Object value) {
        Errors.reset();
        if (!Store.validName(path) || path.endsWith(".") || value == null) {
            Errors.set(Errors.INVALID_ARGUMENT);
            return -1;
        }
        Store.put(path, value);
        return 0;
    }

    static Object dm_get_pending(String path) {
        Errors.reset();
        return value(path);
    }

    /**
     * Runs the read hooks concerned first (not from inside a running hook).
     */
    static Object dm_get(String path) {
        Errors.reset();
        if (Store.validName(path)) {
            HookResponse failure = Hooks.read(path);
            if (failure != null) {
                Log.error("read hook for " + path + ": " + Hooks.code(failure) + " " + failure.getDescription());
            }
        }
        return value(path);
    }

    private static Object value(String path) {
        if (!Store.validName(path)) {
            Errors.set(Errors.INVALID_ARGUMENT);
            return null;
        }
        Object value = Store.get(path);
        if (value == null) {
            Errors.set(Errors.NO_SUCH_PARAMETER);
        }
        return value;
    }

    static int schedule_event(TR69Event event) {
        Errors.reset();
        return Core.schedule(event);
    }

    static String version() {
        Errors.reset();
        return Core.VERSION;
    }

    static int env_set(String key, Object value) {
        Errors.reset();
        if (key == null) {
            Errors.set(Errors.INVALID_ARGUMENT);
            return -1;
        }
        Core.envSet(key, value);
        return 0;
    }

    static Object env_get(String key) {
        Errors.reset();
        if (key == null) {
            Errors.set(Errors.INVALID_ARGUMENT);
            return null;
        }
        return Core.envGet(key);
    }

    static void log_print(String level, String message) {
        Errors.reset();
        Log.print(level, message);
    }

    static int get_last_error() {
        return Errors.get();
    }

    static int cancel_current_event(boolean propagate) {
        Errors.reset();
        return Core.cancel(propagate);
    }

    static String strerror(int err) {
        return Errors.text(err);
    }

    static int dm_register_read_hook(ReadHook readHook) {
        Errors.reset();
        if (readHook == null) {
            Errors.set(Errors.INVALID_ARGUMENT);
            return -1;
        }
        Hooks.addRead(readHook);
        return 0;
    }

    static int dm_register_write_hook(WriteHook writeHook) {
        Errors.reset();
        if (writeHook == null) {
            Errors.set(Errors.INVALID_ARGUMENT);
            return -1;
        }
        Hooks.addWrite(writeHook);
        return 0;
    }

    static int dm_add_template(ObjectTemplate objectTemplate) {
        Errors.reset();
        if (objectTemplate == null) {
            Errors.set(Errors.INVALID_ARGUMENT);
            return -1;
        }
        return Store.addTemplate(objectTemplate);
    }

    static int dm_instance_set(long instance, String parameter, Object value) {
        Errors.reset();
        return Store.instanceSet(instance, parameter, value);
    }

    static long dm_get_next_object_instance(long instance) {
        Errors.reset();
        return Store.nextInstance(instance);
    }

    static long dm_get_object_instance(String path) {
        Errors.reset();
        return Store.objectInstance(path);
    }

    static int dm_instance_delete_next(long instance) {
        Errors.reset();
        return Store.deleteNext(instance);
    }

    static String dm_instance_object_path(long instance) {
        Errors.reset();
        return Store.instancePath(instance);
    }

    /* com.cydalor.torrofen.android.jni.JNI */

    static int set_context(Object context) {
        Errors.reset();
        Core.setContext(context);
        return 0;
    }

    static Object get_context() {
        Errors.reset();
        return Core.context();
    }

    static void log_session(String level, String tag, String message) {
        Errors.reset();
        Log.session(level, tag, message);
    }
}
