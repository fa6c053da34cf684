package com.cydalor.torrofen.android.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import com.cydalor.torrofen.android.utils.Constants;

/**
 * Opened from a message notification: it dismisses that notification and closes.
 */
public class MessageNotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManagerCompat.from(this).cancel(Constants.MESSAGE_NOTIFICATION_ID);
        finish();
    }

    /**
     * @param id the id the dismiss intent is kept under
     * @param context any context of the app
     * @return the intent that opens this activity
     */
    public static PendingIntent getDismissIntent(int id, Context context) {
        Intent intent = new Intent(context, MessageNotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
