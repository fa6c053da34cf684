/*
 * Answers a read of the notification object by copying the last QR scan result kept in the app's
 * settings into the LastQRMessage parameter. When no scan is stored, the parameter is left
 * untouched rather than cleared, so it keeps whatever value it held. Exceptions are logged and
 * returned as INTERNAL_ERROR with their text.
 */
package com.cydalor.torrofen.android.hooks;

import android.content.Context;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.AxSettings;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.SDK;
import com.cydalor.torrofen.android.utils.Utils;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.ReadHookRequest;
import com.cydalor.torrofen.type.CWMPResultCode;

class NotificationReadHook implements ReadHook {

    private String tag;
    private final String objectName = "Device.DeviceInfo.X_CYDALOR-COM_Notification.";

    NotificationReadHook(String tag) {
        this.tag = tag;
    }

    @Override
    public String name() {
        return objectName;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public HookResponse hook(ReadHookRequest request) {
        Utils.printHookInfo(tag, this.getClass().getSimpleName(), request);
        CWMPResultCode resultCode = CWMPResultCode.SUCCESS;
        String description = null;

        try {
            Context context = SDK.getContext(request.getContext());
            String lastQRMessage = AxSettings.getLastQRScan(context);
            // Both null and the empty string skip the write; once a scan is stored, its text is
            // copied again on every read until the setting changes.
            if(lastQRMessage != null && !lastQRMessage.isEmpty()) {
                Datamodel.set(objectName+"LastQRMessage", lastQRMessage);
            }
        } catch (Exception ex) {
            description = ex.toString();
            Log.e(tag, this.getClass().getSimpleName(), ex);
            resultCode = CWMPResultCode.INTERNAL_ERROR;
        }

        return new HookResponse.Builder().withDescription(description).withResultCode(resultCode)
                .build();
    }
}
