/*
 * Runs a foreground Android service that keeps an XMPP session alive on a background
 * HandlerThread. onStartCommand stores the credentials and task type from the intent and posts one
 * message. The handler then connects, logs in and loops in 10-second sleeps, pinging the server
 * each keep-alive interval and reconnecting by hand when a ping fails. When a CNR stanza arrives,
 * the listener broadcasts an intent, and the CNRSender receiver turns it into an AxNotification
 * call. onDestroy sets a volatile flag that ends the loop, after which the handler disconnects and
 * stops the service.
 */
package com.cydalor.torrofen.android.cnr;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cydalor.torrofen.android.TorroFen;
import com.cydalor.torrofen.android.settings.Notification;
import com.cydalor.torrofen.android.taskmanager.TaskType;
import com.cydalor.torrofen.android.utils.Constants;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.UserCredentials;

import org.jivesoftware.smack.SmackException;

public class XMPPNotificationService extends Service {
    private Looper serviceLooper;
    private ServiceHandler serviceHandler;
    private UserCredentials credentials = null;
    private CNRSender cnrSender;
    private TaskType taskType;
    /**
     * Static so that callers can check it through isRunning(). It is set once a start message is
     * posted and cleared in onDestroy, which makes repeat start commands do nothing.
     */
    private static boolean isRunning = false;
    /**
     * Written on the main thread in onDestroy and read by the handler thread, hence volatile. The
     * loop checks it only after each sleep, so shutdown can take up to about ten seconds.
     */
    private volatile boolean destroyed = false;

    private final class ServiceHandler extends Handler {
        private XMPP xmpp;

        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            ServiceLoop serviceLoop = new ServiceLoop();

            try {
                // Fails if an earlier XMPP instance was never released, and that error ends this
                // start request.
                xmpp = XMPP.getInstance(credentials, new XMPPListener() {
                    @Override
                    public void onCNRReceived() {
                        Intent intent = new Intent();
                        // The task type rides in the broadcast so the receiver can pass it on to
                        // AxNotification.
                        intent.putExtra("task-type", taskType);
                        intent.setAction(CNRSender.CNR_SENDER_INTENT);
                        XMPPNotificationService.this.sendBroadcast(intent);
                    }
                });
            } catch (Exception e) {
                Log.e("com.cydalor.torrofen", "XMMPP:handleMessage", e);
                stopSelf(msg.arg1);
                return;
            }

            xmpp.connect();
            xmpp.login();

            int count = 0;
            do {
                count++;

                // Ping the server once the keep-alive interval has elapsed
                if ((count * 10000) >= credentials.getKeepAlive()) {
                    try {
                        if (!xmpp.getPingManager().pingMyServer()) {
                            Log.d("com.cydalor.torrofen", "Ping failed");
                            manualReconnection();
                        }
                    } catch (SmackException.NotConnectedException | InterruptedException e) {
                        Log.e("com.cydalor.torrofen", "Ping failed", e);
                        manualReconnection();
                    }
                    count = 0;
                }

                // An interrupt only cuts the sleep short and is logged, and the loop carries on
                // until destroyed is set.
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    Log.e("com.cydalor.torrofen", "Infinite loop error", e);
                }

                if (destroyed) {
                    serviceLoop.Break();
                }
            } while (serviceLoop.Continue());

            // Reached after onDestroy has released the static instance, so this closes the
            // connection that this handler still holds.
            xmpp.disconnect();
            stopSelf(msg.arg1);
        }

        /**
         * Rebuilds the session on the same connection object. connect and login log instead of
         * throwing, so a failed attempt is retried at the next ping.
         */
        private void manualReconnection() {
            xmpp.disconnect();
            xmpp.connect();
            xmpp.login();
        }
    }

    @Override
    public void onCreate() {
        Log.d("com.cydalor.torrofen", "onCreate");

        // Called first so the service is in the foreground before any receiver or thread setup.
        startForeground();

        cnrSender = new CNRSender();
        // Registered here and unregistered in onDestroy; it receives the broadcasts sent from the
        // XMPP listener.
        registerReceiver(cnrSender, new IntentFilter(CNRSender.CNR_SENDER_INTENT));

        HandlerThread thread = new HandlerThread("__axm_xmpp_service__", Thread.NORM_PRIORITY);
        thread.start();

        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("com.cydalor.torrofen", "onStartCommand");

        // A second start while the loop runs keeps the first credentials and ignores the new
        // extras.
        if (isRunning) {
            Log.d("com.cydalor.torrofen", "Service is already running");
            return START_STICKY;
        }

        // Under START_STICKY, a restart after the process was killed can deliver a null intent.
        // The credentials field then decides, and in a fresh instance it is null, so the service
        // stops.
        if (intent != null) {
            credentials = (UserCredentials) intent.getSerializableExtra("credentials");
            taskType = (TaskType) intent.getSerializableExtra("task-type");
        }
        if (credentials == null) {
            Log.e("com.cydalor.torrofen", "Unable to retrieve user credentials to start the service");
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        Log.d("com.cydalor.torrofen", "starting service");

        Message msg = serviceHandler.obtainMessage();
        // startId is passed along so the handler stops only this start request when its loop ends.
        msg.arg1 = startId;
        serviceHandler.sendMessage(msg);

        isRunning = true;

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d("com.cydalor.torrofen", "onDestroy");

        // the handler thread is busy in the loop, so a message would never be handled
        destroyed = true;
        isRunning = false;
        XMPP.release();
        unregisterReceiver(cnrSender);
        // quitSafely lets the looper finish the message already running, which ends once the loop
        // sees destroyed.
        serviceLooper.quitSafely();
    }

    private void startForeground() {
        Notification notification = TorroFen.getNotification();
        final String channelID = "__axm_xmpp_service_channelID__";
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelID, notification.getName(), NotificationManager.IMPORTANCE_DEFAULT);
            // The importance is lowered to NONE after the channel is constructed, so notifications
            // on this channel are not shown in the shade.
            channel.setImportance(NotificationManager.IMPORTANCE_NONE);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelID)
                .setOngoing(true)
                .setSmallIcon(notification.getIcon())
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);

        startForeground(Constants.XMPP_SERVICE_NOTIFICATION_ID, builder.build());
    }

    /**
     * The task type is read from TorroFen when this is called and travels in the intent to
     * onStartCommand.
     */
    public static void start(Context context, String tag, UserCredentials credentials) {
        Intent intent = new Intent(context, XMPPNotificationService.class);
        intent.putExtra("tag", tag);
        intent.putExtra("credentials", credentials);
        intent.putExtra("task-type", TorroFen.getTaskType());
        context.startService(intent);
    }

    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * A small mutable flag, so the do-while condition reads a loop object that the destroyed check
     * can break.
     */
    private static class ServiceLoop {
        private boolean breakLoop = false;

        boolean Continue() {
            return !breakLoop;
        }

        void Break() {
            breakLoop = true;
        }
    }

    public static class CNRSender extends BroadcastReceiver {
        static final String CNR_SENDER_INTENT = "com.cydalor.torrofen.android.CNR_SENDER";

        @Override
        public void onReceive(Context context, Intent intent) {
            // The task type comes from the extra that onCNRReceived put in the broadcast.
            TaskType taskType = (TaskType) intent.getSerializableExtra("task-type");
            AxNotification.handleCnrMessage(context, taskType);
        }
    }
}
