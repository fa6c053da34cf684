/*
 * Receives Firebase Cloud Messaging callbacks and hands each incoming message and each refreshed
 * registration token to AxNotification, using the application context. fetchToken asks for the
 * current instance ID asynchronously. On success it forwards the token the same way. On failure or
 * any exception it only logs, so callers get neither a result nor an error back.
 */
package com.cydalor.torrofen.android.cnr;

import android.content.Context;

import com.cydalor.torrofen.android.utils.Log;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;

public class PushNotificationService extends FirebaseMessagingService {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        AxNotification.handleMessage(getApplicationContext(), remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("com.cydalor.torrofen", "Received new token:" + token);
        AxNotification.updateToken(getApplicationContext(), token);
    }

    public static void fetchToken(final Context context) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.d("com.cydalor.torrofen", "Unable to retrieve FCM token");
                    return;
                }

                try {
                    // requireNonNull turns a null result into an exception that the catch below
                    // logs, so the listener does not crash.
                    String token = Objects.requireNonNull(task.getResult()).getToken();
                    AxNotification.updateToken(context, token);
                } catch (Exception e) {
                    Log.e("com.cydalor.torrofen", "getToken", e);
                }
            }
        });
    }
}
