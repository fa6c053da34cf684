/*
 * Handles writes to WiFi access point instances in two phases, chosen by getStillChecking. While
 * checking, it rejects any Enable value other than "1". When applying, it reads the instance's
 * Enable flag, follows its SSIDReference to the SSID and starts a background connection to that
 * network. The hook returns before the connection finishes, and a failed connect is only logged,
 * so it never changes the result code.
 */
package com.cydalor.torrofen.android.hooks;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.SDK;
import com.cydalor.torrofen.android.utils.Utils;
import com.cydalor.torrofen.android.utils.Wifi;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.WriteHook;
import com.cydalor.torrofen.datamodel.WriteHookRequest;
import com.cydalor.torrofen.type.CWMPResultCode;

import java.util.Locale;

/*
 * Connects user to the Accesspoint
 */
class AccessPointInstanceWriteHook implements WriteHook {

    private String tag;
    private final String object = "Device.WiFi.AccessPoint.{i}";

    AccessPointInstanceWriteHook(@NonNull String tag) {
        this.tag = tag;
    }


    /**
     * Runs Wifi.connectTo off the calling thread; the SSID is the first argument passed to
     * execute.
     */
    private static class AsyncConnect extends AsyncTask<String, Void, Void> {
        private String tag;
        private WifiManager wifiManager;

        AsyncConnect(WifiManager wifiManager, String tag) {
            this.tag = tag;
            this.wifiManager = wifiManager;
        }

        @Override
        protected Void doInBackground(String... strings) {
            String networkSSID = strings[0];
            if (!Wifi.connectTo(wifiManager, networkSSID)) {
                Log.e(tag, String.format(Locale.getDefault(), "Unable to retrieve the WiFi '%s' from the device profiles", networkSSID));
            }

            return null;
        }
    }

    @Override
    public HookResponse hook(@NonNull WriteHookRequest hookRequest) {
        Utils.printHookInfo(tag, getClass().getSimpleName(), hookRequest);
        HookResponse hookResponse;
        CWMPResultCode resultCode = CWMPResultCode.SUCCESS;
        String errorMessage = null;

        // Hook root object (check for valid value)
        if (hookRequest.getStillChecking()) {
            String shortName = hookRequest.getName();
            String value = hookRequest.getValue();
            // Only the Enable parameter is validated; other names, or a null value, pass with
            // SUCCESS.
            if (shortName != null && shortName.equals("Enable") &&
                    value != null && !value.equals("1")) {
                resultCode = CWMPResultCode.INVALID_PARAMETER_VALUE;
            }
        }
        // Hook root object
        else {
            String accessPath = Utils.getTableIndex(hookRequest.getPath());
            // The table index taken from the request path fills the placeholder, e.g. index 2
            // gives "Device.WiFi.AccessPoint.2".
            accessPath = this.object.replace("{i}", accessPath);

            try {
                Context context = SDK.getContext(hookRequest.getContext());
                Boolean enable = Datamodel.<Boolean>get(accessPath + ".Enable");
                // A disabled instance returns a default response without connecting; a null Enable
                // fails on unboxing and is reported as INTERNAL_ERROR by the catch below.
                if(!enable) {
                    return (new HookResponse.Builder()).build();
                }
                String ssidRef = Datamodel.<String>get(accessPath + ".SSIDReference");
                String ssid = Datamodel.<String>get(ssidRef + ".SSID");

                WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                // The SSID is wrapped in double quotes, the form Android uses for text SSIDs of
                // configured networks; AccessPointTabInitHook strips these quotes when it fills
                // the table.
                new AsyncConnect(wifiManager, tag).execute(Utils.addDoubleQuotes(ssid));
            } catch (Exception ex) {
                errorMessage = ex.toString();
                Log.e(tag, getClass().getSimpleName(), ex);
                resultCode = CWMPResultCode.INTERNAL_ERROR;
            }
        }

        hookResponse = (new HookResponse.Builder()).
                withResultCode(resultCode).
                withDescription(errorMessage).
                build();

        return hookResponse;
    }

    @Override
    public String name() {
        return this.object;
    }

    @Override
    public void cleanup() {

    }
}
