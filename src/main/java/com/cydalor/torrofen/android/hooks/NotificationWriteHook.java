/*
 * Handles writes to the notification object in two passes, chosen by the request's still-checking
 * flag. In the checking pass it only validates the Action value being written and rejects anything
 * other than message, scan-code or sign with INVALID_PARAMETER_VALUE. In the applying pass it
 * reads the stored Action and Message from the data model and raises an Android notification of
 * the matching type. Nothing is shown during checking, and nothing beyond the switch is validated
 * during applying.
 */
package com.cydalor.torrofen.android.hooks;

import android.content.Context;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.NotificationManager;
import com.cydalor.torrofen.android.utils.Utils;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.WriteHook;
import com.cydalor.torrofen.datamodel.WriteHookRequest;
import com.cydalor.torrofen.type.CWMPResultCode;

class NotificationWriteHook implements WriteHook {

    private final String object = "Device.DeviceInfo.X_CYDALOR-COM_Notification.";

    private String tag;

    NotificationWriteHook(String tag) {
        this.tag = tag;
    }

    @Override
    public HookResponse hook(WriteHookRequest request) {
        Utils.printHookInfo(tag, this.getClass().getSimpleName(), request);
        String description = null;
        CWMPResultCode resultCode = CWMPResultCode.SUCCESS;
        boolean stillChecking = request.getStillChecking();

        if(stillChecking) {
            String name = request.getName();
            String value = request.getValue();
            // Only the Action parameter is checked; a write to Message or any other name, and a
            // null Action value, pass with SUCCESS.
            if(name != null && name.equals("Action")) {
                if (value != null && !(value.equals("message") || value.equals("scan-code") || value.equals("sign"))) {
                    resultCode = CWMPResultCode.INVALID_PARAMETER_VALUE;
                }
            }
        } else {
            try {
                // Values are read back from the data model rather than from the request, so both
                // Action and Message are taken as currently stored.
                String action = Datamodel.get(object+"Action");
                String message = Datamodel.get(object+"Message");
                // An Action outside the three cases matches nothing, so no notification is raised
                // and the response stays SUCCESS; the action string itself is also passed as the
                // third argument to createNotification.
                switch (action) {
                    case "message":
                        NotificationManager.createNotification((Context) request.getContext(),
                                NotificationManager.NotificationType.MESSAGE, action, message);
                        break;
                    case "sign":
                        NotificationManager.createNotification((Context) request.getContext(),
                                NotificationManager.NotificationType.SIGN, action, message);
                        break;
                    case "scan-code":
                        NotificationManager.createNotification((Context) request.getContext(),
                                NotificationManager.NotificationType.SCAN_QR, action, message);
                        break;
                }
            } catch(Exception ex) {
                // Any exception, such as a switch on an Action that was never set, is turned into
                // INTERNAL_ERROR here.
                description = ex.toString();
                Log.e(tag, this.getClass().getSimpleName(), ex);
                resultCode = CWMPResultCode.INTERNAL_ERROR;
            }

        }
        return new HookResponse.Builder().withDescription(description).withResultCode(resultCode).build();
    }

    @Override
    public void cleanup() {

    }

    @Override
    public String name() {
        return object;
    }
}
