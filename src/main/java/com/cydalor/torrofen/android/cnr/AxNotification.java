package com.cydalor.torrofen.android.cnr;

import android.content.Context;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.TorroFen;
import com.cydalor.torrofen.android.taskmanager.TaskType;
import com.cydalor.torrofen.android.utils.Constants;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.type.TR69Event;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Connection requests that arrive by push message (PushNotificationService) or over XMPP
 * (XMPPNotificationService.CNRSender), and the push token kept in the datamodel.
 */
public class AxNotification {
    private static final String EVENT_KEY = "event";

    /**
     * A message whose "event" data is the CONNECTION REQUEST code starts a session; any other
     * message is only logged.
     */
    public static void handleMessage(Context context, RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String event = data.get(EVENT_KEY);

        if (TR69Event.CONNECTION_REQUEST.getCode().equals(event)) {
            handleCnrMessage(context, TorroFen.getTaskType());
        } else {
            Log.d(Constants.DEFAULT_LOG_TAG, "Ignoring push message: " + data);
        }
    }

    public static void updateToken(Context context, String token) {
        try {
            Datamodel.set(Constants.DM_TOKEN, token);
        } catch (Exception e) {
            Log.e(Constants.DEFAULT_LOG_TAG, "updateToken", e);
        }
    }

    /**
     * Schedules CONNECTION REQUEST, which wakes the agent to run a session. Nothing is scheduled
     * while the SDK is not running.
     */
    public static void handleCnrMessage(Context context, TaskType taskType) {
        if (!TorroFen.isInitialized()) {
            Log.e(Constants.DEFAULT_LOG_TAG, Constants.Error_SDK_IS_NOT_INITIALIZED);
            return;
        }

        Log.d(Constants.DEFAULT_LOG_TAG, "Connection request received, task type: " + taskType);
        try {
            TorroFen.scheduleEvent(TR69Event.CONNECTION_REQUEST);
        } catch (Exception e) {
            Log.e(Constants.DEFAULT_LOG_TAG, "handleCnrMessage", e);
        }
    }
}
