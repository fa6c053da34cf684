/*
 * Declares the static native entry points into a native core: starting, executing and finishing a
 * core instance, data-model reads and writes, hook and template registration, object-instance
 * traversal, environment values, event scheduling, logging, errors and key and base64 helpers. No
 * System.loadLibrary call appears in this class, so the native library must already be loaded
 * before any of these methods runs, or the JVM throws UnsatisfiedLinkError. Objects cross the
 * boundary as Java objects such as AxSettings, ReadHook, WriteHook, ObjectTemplate and TR69Event.
 */
package com.cydalor.torrofen.jni;

import com.cydalor.torrofen.AxSettings;
import com.cydalor.torrofen.datamodel.ObjectTemplate;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.WriteHook;
import com.cydalor.torrofen.type.TR69Event;

/**
 * JNI is a class that contains native methods to invoke C functions.
 */
public final class JNI {

    public static native long core_start(AxSettings settings);
    public static native int core_finish(long instance);
    public static native int core_execute(boolean waitNext);
    public static native int dm_set(String path, Object value);
    public static native Object dm_get_pending(String path);
    public static native Object dm_get(String path);
    public static native int schedule_event(TR69Event event);
    public static native String version();
    public static native byte[] base64_decode(String input);
    public static native int env_set(String key, Object value);
    public static native Object env_get(String key);
    public static native void log_print(String level, String message);
    public static native int get_last_error();
    public static native int cancel_current_event(boolean propagate);
    public static native String strerror(int err);
    public static native int dm_register_read_hook(ReadHook readHook);
    public static native int dm_register_write_hook(WriteHook writeHook);
    public static native int dm_add_template(ObjectTemplate objectTemplate);
    /**
     * Object instances are passed as long handles, the same type returned by
     * dm_get_object_instance and dm_get_next_object_instance.
     */
    public static native int dm_instance_set(long instance, String parameter, Object value);
    public static native long dm_get_next_object_instance(long instance);
    public static native long dm_get_object_instance(String path);
    public static native int dm_instance_delete_next(long instance);
    public static native String decrypt_key();
    public static native String dm_instance_object_path(long instance);
}
