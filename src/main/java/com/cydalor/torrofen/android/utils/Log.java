/*
 * Logging front end that writes to logcat only when a message's level value is at least the
 * configured level's value. It passes every message to the native session log through
 * JNI.log_session, whatever its level. The static block loads the native core when TorroFen is not
 * initialized, which happens before any method here can reach JNI.
 */
package com.cydalor.torrofen.android.utils;

import com.cydalor.torrofen.android.TorroFen;
import com.cydalor.torrofen.android.jni.JNI;
import com.cydalor.torrofen.type.LogLevel;

public final class Log
{
    private static LogLevel logLevel = LogLevel.DEBUG;

    static
    {
        if (!TorroFen.isInitialized())
            TorroFen.loadCore();
    }

    public static void i(String logTag, String msg)
    {
        if (LogLevel.INFO.getValue() >= logLevel.getValue())
            android.util.Log.i(logTag, msg);
        sessionLog("info", logTag, msg);
    }

    public static void e(String logTag, String msg)
    {
        if (LogLevel.ERROR.getValue() >= logLevel.getValue())
            android.util.Log.e(logTag, msg);
        sessionLog("error", logTag, msg);
    }

    /**
     * The exception goes to logcat only; the session log receives the message text alone.
     */
    public static void e(String logTag, String msg, Exception exception)
    {
        if (LogLevel.ERROR.getValue() >= logLevel.getValue())
            android.util.Log.e(logTag, msg, exception);
        sessionLog("error", logTag, msg);
    }

    public static void d(String logTag, String msg)
    {
        if (LogLevel.DEBUG.getValue() >= logLevel.getValue())
            android.util.Log.d(logTag, msg);
        sessionLog("debug", logTag, msg);
    }

    private static void sessionLog(String levelName, String logTag, String msg)
    {
        JNI.log_session(levelName, logTag, msg);
    }

    /**
     * The int is an index into LogLevel's declaration order; a value outside that range throws
     * ArrayIndexOutOfBoundsException and leaves the level unchanged.
     */
    static void setLogLevel(int level)
    {
        logLevel = LogLevel.values()[level];
    }
}
