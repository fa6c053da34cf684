/*
 * Sends messages to the native logger through JNI, tagging each with a level string of info, error
 * or debug.
 */
package com.cydalor.torrofen.utils;

import com.cydalor.torrofen.jni.JNI;

public class Log {

    public static void i(String message) {
        JNI.log_print("info", message);
    }

    public static void e(String message) {
        JNI.log_print("error", message);
    }

    /**
     * Only the exception message is appended, with no stack trace; a null message logs as "message
     * null".
     */
    public static void e(String message, Exception e) {
        JNI.log_print("error", message + " " + e.getMessage());
    }

    public static void d(String message) {
        JNI.log_print("debug", message);
    }

}
