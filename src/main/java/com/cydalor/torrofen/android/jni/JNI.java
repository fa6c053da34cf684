package com.cydalor.torrofen.android.jni;

/**
 * Natives of the core that only the Android part uses.
 */
public final class JNI {
    public static native int set_context(Object context);

    public static native Object get_context();

    public static native void log_session(String level, String tag, String message);
}
