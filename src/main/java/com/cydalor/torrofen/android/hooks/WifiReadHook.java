/*
 * Refreshes the X_CYDALOR-COM_WiFi object from the live WiFi state each time it is read. Status is
 * worked out as Disabled, Enabled or Connected from the Wifi helper. Only when it is not Disabled
 * are the details of the current network copied into the Datamodel, including a signal quality
 * derived from the RSSI. Errors while probing the state are swallowed, while errors while writing
 * are reported as INTERNAL_ERROR.
 */
package com.cydalor.torrofen.android.hooks;

import android.content.Context;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.SDK;
import com.cydalor.torrofen.android.utils.Utils;
import com.cydalor.torrofen.android.utils.Wifi;
import com.cydalor.torrofen.android.utils.WifiEntry;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.ReadHookRequest;
import com.cydalor.torrofen.type.CWMPResultCode;

/**
 * Read the state from the native API and write it to datamodel
 */
class WifiReadHook implements ReadHook {
    private String tag;
    private final String object = "Device.DeviceInfo.X_CYDALOR-COM_WiFi.";

    WifiReadHook(String tag) {
        this.tag = tag;
    }

    @Override
    public String name() {
        return object;
    }

    @Override
    public HookResponse hook(ReadHookRequest request) {
        Utils.printHookInfo(tag, getClass().getSimpleName(), request);
        String description;
        CWMPResultCode resultCode = CWMPResultCode.SUCCESS;
        try {
            Context context = SDK.getContext(request.getContext());
            WifiEntry currentWifi = null;
            // This default is kept when probing fails early, and it decides below whether the
            // network details are written.
            String status = "Disabled";

            // gather all the information we need to display
            try {
                // This is fetched before the enabled check, so a throw here leaves status at
                // Disabled even if WiFi is on, while a throw from isConnected leaves it at
                // Enabled.
                currentWifi = Wifi.getCurrentWiFi(context);
                // connected means connected to a wifi network
                if (Wifi.isEnabled(context)) {
                    status = "Enabled";
                    if (Wifi.isConnected(context)) {
                        status = "Connected";
                    }
                } else {
                    status = "Disabled";
                }
            } catch(Exception ignore){} // keeps the status determined so far

            Datamodel.set(object + "Status", status);
            // When Disabled, the detail nodes are not written and keep their last values; for
            // Enabled or Connected a null currentWifi throws into the outer catch, giving
            // INTERNAL_ERROR.
            if(!status.equals("Disabled")) {
                // WiFi is enabled, gather the wireless properties
                int rssi = currentWifi.getRSSI();
                Datamodel.set(object + "SSID", currentWifi.getSSID());
                Datamodel.set(object + "BSSID", currentWifi.getBSSID());
                Datamodel.set(object + "Channel", (currentWifi.getChannel()));
                Datamodel.set(object + "SupportedStandards", (currentWifi.getMode()));
                Datamodel.set(object + "SecurityModeEnabled", (currentWifi.getSecurity()));
                Datamodel.set(object + "EncryptionMode", (currentWifi.getEncryption()));
                Datamodel.set(object + "RSSI", (rssi));
                Datamodel.set(object + "SignalQuality", (Wifi.RSSIToSignalQuality(rssi)));
            }
            description = null;
        } catch (Exception e) {
            description = e.toString();
            Log.e(tag, getClass().getSimpleName(), e);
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
