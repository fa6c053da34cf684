/*
 * Static helpers for quoting strings, sleeping, parsing dotted paths and numbers, logging hook
 * requests and starting a foreground service. startForegroundService is the one whose order
 * matters: it first brings the core up if needed by restoring saved settings and restarting, then
 * creates the notification channel and notification, and only then calls startForeground.
 */
package com.cydalor.torrofen.android.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cydalor.torrofen.android.TorroFen;
import com.cydalor.torrofen.android.AxSettings;
import com.cydalor.torrofen.android.settings.Notification;
import com.cydalor.torrofen.android.taskmanager.TaskType;
import com.cydalor.torrofen.datamodel.ReadHookRequest;
import com.cydalor.torrofen.datamodel.WriteHookRequest;

import java.util.Locale;

public class Utils {

    /**
     * Strips at most one quote at each end, each side on its own: quoted abc and abc with only a
     * leading quote both give abc, and quotes inside the text stay.
     */
    public static String removeDoubleQuotes(String str) {
        return str.replaceAll("^\"|\"$", "");
    }

    /**
     * Adds only the missing side, so abc and abc with a leading quote both end up as quoted abc. A
     * lone quote character both starts and ends with a quote and comes back unchanged.
     */
    public static String addDoubleQuotes(String str) {
        boolean startDoubleQuotes = str.startsWith("\"");
        boolean endDoubleQuotes = str.endsWith("\"");

        if (startDoubleQuotes && endDoubleQuotes)
            return str;

        String value = "";
        if (!startDoubleQuotes)
            value += "\"";
        value += str;
        if (!endDoubleQuotes)
            value += "\"";
        return value;
    }

    /**
     * An interrupt ends the sleep and sets the thread's interrupt flag again. Negative seconds make
     * sleep throw, and that exception is swallowed.
     */
    public static void delay(int seconds) {
        try {
            // The product overflows int above 2147483 seconds; a wrap to a negative number makes
            // sleep throw, which the catch swallows.
            int sleepMilliseconds = 1000 * seconds;
            Thread.sleep(sleepMilliseconds);
        } catch (Exception ex) {
            if (ex instanceof InterruptedException)
                Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns the text after the last dot: a.b.3 gives 3, a path without dots comes back whole,
     * and a.b. gives b because split drops trailing empty strings.
     */
    public static String getTableIndex(String path) {
        String[] parts = path.split("\\.");
        return parts[parts.length - 1];
    }

    private static void printHookInfo(String logTag, String hookName, String msg) {
        Log.d(logTag, String.format(Locale.getDefault(), "%s hook called with args: '%s'", hookName, msg));
    }

    public static void printHookInfo(String logTag, String hookName, ReadHookRequest request) {
        printHookInfo(logTag, hookName, request.toString());
    }

    public static void printHookInfo(String logTag, String hookName,  WriteHookRequest request) {
        printHookInfo(logTag, hookName, request.toString());
    }

    /**
     * Plain digits with an optional fraction: 12 and 3.5 match, while -1, .5, 1. and 1e3 do not.
     */
    public static boolean isNumber(String value) {
        return value.matches("\\d+(?:\\.\\d+)?");
    }

    public static void startForegroundService(Service service, int notificationId, String notificationChannelId,
                                              TaskType taskType) {
        // Failures while restoring settings or restarting are only logged; the notification below
        // is still built and startForeground still runs.
        if (!TorroFen.isInitialized()) {
            TorroFen.loadCore();
            try {
                if (taskType == TaskType.DEFERRABLE)
                    Looper.prepare(); // Method call only for deferrable task.
                Context context = service.getApplicationContext();
                AxSettings settings = AxSettings.restore(context);
                TorroFen.restart(service, settings);
            } catch(Exception ex) {
                Log.e("com.cydalor.torrofen", "exception:", ex);
            }
        }

        Notification torrofenNotification = TorroFen.getNotification();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(service);
        // Channels exist from API 26 (O); the channel starts at default importance and is lowered
        // to IMPORTANCE_NONE before it is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = torrofenNotification.getName();
            NotificationChannel channel = new NotificationChannel(notificationChannelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setImportance(NotificationManager.IMPORTANCE_NONE);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }
        androidx.core.app.NotificationCompat.Builder notificationBuilder =
                new androidx.core.app.NotificationCompat.Builder(service, notificationChannelId)
                        .setOngoing(true)
                        .setSmallIcon(torrofenNotification.getIcon())
                        .setPriority(androidx.core.app.NotificationCompat.PRIORITY_MIN)
                        .setCategory(androidx.core.app.NotificationCompat.CATEGORY_SERVICE);

        android.app.Notification serviceNotification = notificationBuilder.build();
        // startForeground rejects a notificationId of 0.
        service.startForeground(notificationId, serviceNotification);
    }
}
