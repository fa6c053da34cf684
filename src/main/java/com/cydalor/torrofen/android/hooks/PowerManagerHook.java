/*
 * Refreshes the battery level in the Datamodel whenever the PowerDescriptor object is read. The
 * last sticky battery broadcast is fetched, and its level extra is written as
 * CurrentPowerSourceLevel. Any exception is reported as INTERNAL_ERROR along with its text.
 */
package com.cydalor.torrofen.android.hooks;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.SDK;
import com.cydalor.torrofen.android.utils.Utils;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.ReadHookRequest;
import com.cydalor.torrofen.type.CWMPResultCode;

class PowerManagerHook implements ReadHook {
    private String tag;
    private final String objectName = "Device.DeviceInfo.X_CYDALOR-COM_PowerDescriptor.";


    PowerManagerHook(String tag) {
        this.tag = tag;
    }


    @Override
    public String name() {
        return objectName;
    }


    public HookResponse hook(ReadHookRequest request) {
        Utils.printHookInfo(tag, this.getClass().getSimpleName(), request);
        String description = null;
        CWMPResultCode resultCode = CWMPResultCode.SUCCESS;
        try {
            Context context = SDK.getContext(request.getContext());
            // Registering a null receiver for ACTION_BATTERY_CHANGED registers nothing and just
            // returns the last sticky battery intent, or null if there is none.
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Stays 0 when there is no sticky intent or it lacks EXTRA_LEVEL, so the node is
            // written as "0" rather than left stale; the raw level is stored without dividing by
            // EXTRA_SCALE.
            int level=0;

            if (batteryStatus != null) {
                level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            }
            Datamodel.set(objectName + "CurrentPowerSourceLevel", String.valueOf(level));
        } catch (Exception e) {
            description = e.toString();
            Log.e(tag, this.getClass().getSimpleName(), e);
            resultCode = CWMPResultCode.INTERNAL_ERROR;
        }

        return new HookResponse.Builder()
                .withResultCode(resultCode)
                .withDescription(description)
                .build();
    }

    @Override
    public void cleanup() {
    }


}
