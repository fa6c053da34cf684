/*
 * Builds and posts the SDK's notifications. createNotification turns a NotificationType into a tap
 * action, a category, a channel ID and a fixed notification ID. showNotification then registers
 * that channel on Android 8.0 and above and posts the notification. Both methods read
 * TorroFen.getNotification(), the first for the channel name and the second for the small icon, so
 * that setting must be in place before either runs.
 */
package com.cydalor.torrofen.android.utils;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cydalor.torrofen.AxException;
import com.cydalor.torrofen.android.TorroFen;
import com.cydalor.torrofen.android.activities.ImagePickerActivity;
import com.cydalor.torrofen.android.activities.MessageNotificationActivity;
import com.cydalor.torrofen.android.activities.ScanQRActivity;
import com.cydalor.torrofen.android.settings.Notification;

public class NotificationManager
{
    /**
     * The numeric codes 1 to 5 are exposed through getValue, but createNotification switches on
     * the constant itself, not on the number.
     */
    public enum NotificationType
    {
        MESSAGE(1),
        PACKAGE_ACTION(2),
        TR69_PRECISE_SESSION(3),
        SCAN_QR(4),
        SIGN(5);

        private final int value;
        public int getValue() { return value; }
        NotificationType(int value) { this.value = value; }
    }

    /**
     * Each type maps to one fixed notification ID, so a repeat call for the same type replaces the
     * notification already shown. The channel name for every type comes from
     * TorroFen.getNotification().
     */
    public static void createNotification(Context context, NotificationType type, String title,
                                          String message, Intent packageIntent) throws AxException
    {
        String channelName = TorroFen.getNotification().getName();
        // The channel is built only on Android 8.0 and above, which always takes the
        // IMPORTANCE_DEFAULT branch, so the 0 never reaches a channel.
        int importance = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? android.app.NotificationManager.IMPORTANCE_DEFAULT : 0;
        PendingIntent contentIntent = null;
        String channelID = null, category = null;
        int notificationID = 0;

        switch (type)
        {
            case MESSAGE:
                // The dismiss intent's request code is DISMISS_NOTIFICATION_ID, not the MESSAGE
                // notification ID posted below.
                contentIntent = MessageNotificationActivity.getDismissIntent(Constants.DISMISS_NOTIFICATION_ID, context);
                category = "msg";
                channelID = Constants.MESSAGE_NOTIFICATION_ID_NAME;
                notificationID = Constants.MESSAGE_NOTIFICATION_ID;
                break;
            case PACKAGE_ACTION:
                // Only PACKAGE_ACTION needs the caller's intent; every other type ignores
                // packageIntent.
                if (packageIntent == null)
                    throw new AxException("Must pass intent as parameter when calling install/uninstall");
                contentIntent = PendingIntent.getActivity(context, 0, packageIntent, 0);
                channelID = Constants.PACKAGE_MANAGER_ID_NAME;
                category = "service";
                notificationID = Constants.PACKAGE_MANAGER_NOTIFICATION_ID;
                break;
            // No content intent is set for this type, so tapping the notification opens nothing.
            case TR69_PRECISE_SESSION:
                channelID = Constants.PRECISE_TASK_CHANNEL_ID_NAME;
                category = "service";
                notificationID = Constants.PRECISE_TASK_NOTIFICATION_ID;
                break;
            case SCAN_QR:
                // SCAN_QR and SIGN both use request code 0 and flags 0, and only their different
                // target activity classes keep their PendingIntents apart.
                contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, ScanQRActivity.class), 0);
                channelID = Constants.SCAN_QR_NOTIFICATION_ID_NAME;
                category = "service";
                notificationID = Constants.SCAN_QR_NOTIFICATION_ID;
                break;
            case SIGN:
                contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, ImagePickerActivity.class), 0);
                channelID = Constants.IMAGE_PICKER_NOTIFICATION_ID_NAME;
                category = "service";
                notificationID = Constants.IMAGE_PICKER_NOTIFICATION_ID;
                break;
        }

        // VISIBILITY_PRIVATE is applied only to the channel's lock-screen setting, so it takes
        // effect only on Android 8.0 and above; older versions use the priority instead.
        showNotification(context, contentIntent, title, message, channelID, channelName, importance, android.app.Notification.VISIBILITY_PRIVATE,
                NotificationCompat.PRIORITY_DEFAULT, category, notificationID);
    }

    /**
     * This overload always passes a null intent, so calling it with PACKAGE_ACTION always ends in
     * AxException.
     */
    public static void createNotification(Context context, NotificationType type, String title, String message) throws AxException
    {
        createNotification(context, type, title, message, null);
    }

    private static void showNotification(Context context, PendingIntent contentIntent,
                                         String title, String message, String channelID,
                                         String channelName, int importance, int lockscreenVisibility,
                                         int notificationPriority, String category, int notificationID)
    {
        Notification notification = TorroFen.getNotification();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // Channels exist only from Android 8.0. Creating a channel whose ID is already registered
        // does not add a duplicate, so this runs on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelID, channelName,
                            importance);
            notificationChannel.setLockscreenVisibility(lockscreenVisibility);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Below Android 8.0 the builder ignores the channel ID.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelID);
        notificationBuilder.setSmallIcon(notification.getIcon());

        // Ongoing stops a swipe from dismissing the notification, while auto-cancel removes it
        // once tapped. For TR69_PRECISE_SESSION, which has no content intent, tapping therefore
        // does not remove it.
        notificationManager.notify(notificationID, notificationBuilder.setOngoing(true)
                .setPriority(notificationPriority)
                .setCategory(category)
                .setContentIntent(contentIntent)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .build());
    }
}
