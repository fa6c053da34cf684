/*
 * Rebuilds the WiFi SSID and AccessPoint tables from the device's saved WiFi profiles whenever the
 * AccessPoint table is read. Each profile adds one SSID row holding the unquoted name and one
 * AccessPoint row. That row's SSIDReference is the SSID row's path, and its Status shows whether
 * the profile is the current one. Missing permissions or disabled WiFi leave the tables untouched
 * and still report success. Other failures are reported as INTERNAL_ERROR with the exception text.
 */
package com.cydalor.torrofen.android.hooks;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.SDK;
import com.cydalor.torrofen.android.utils.Utils;
import com.cydalor.torrofen.android.utils.Wifi;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.ReadHookRequest;
import com.cydalor.torrofen.datamodel.Table;
import com.cydalor.torrofen.type.CWMPResultCode;

import java.util.List;
import java.util.Locale;

/*
 * Initialize provisioned WiFi network table
 * On read, the hook populates the WiFi network table with all provisioned WiFi SSIDs
 */
class AccessPointTabInitHook implements ReadHook {

    private String tag;
    private final String object = "Device.WiFi.AccessPoint.";

    AccessPointTabInitHook(@NonNull String tag) {
        this.tag = tag;
    }

    @Override
    public HookResponse hook(@NonNull ReadHookRequest hookRequest) {
        Utils.printHookInfo(tag, getClass().getSimpleName(), hookRequest);

        HookResponse hookResponse;
        CWMPResultCode resultCode = CWMPResultCode.SUCCESS;
        String errorMessage = null;

        // The do-while(false) block lets the permission check break out to the shared response
        // code below.
        do {
            // require fine location and WiFi state permissions
            if (!SDK.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    !SDK.hasPermission(Manifest.permission.ACCESS_WIFI_STATE)) {
                Log.i(tag, "Hook without permission");
                // Without either permission the read still succeeds; only an info line is logged.
                break;
            }

            try {
                Context context = SDK.getContext(hookRequest.getContext());
                if (!Wifi.isEnabled(context)) {
                    // Disabled WiFi returns a default response before the profile list is read.
                    hookResponse = (new HookResponse.Builder()).build();
                    return hookResponse;
                }
                WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();

                Log.i(tag, String.format(Locale.getDefault(), "Number of WiFi profiles found: %d", networks.size()));

                Table accTab = Datamodel.getObjectInstance(this.object);
                Table ssidTab = Datamodel.getObjectInstance("Device.WiFi.SSID.");

                for (WifiConfiguration network : networks) {

                    // Both tables advance one row per profile, so the n-th AccessPoint row refers
                    // to the n-th SSID row written in the same pass.
                    ssidTab = Datamodel.getNextInstance(ssidTab);
                    // Quotes are stripped here; AccessPointInstanceWriteHook adds them back before
                    // connecting.
                    Datamodel.<String>set(ssidTab, "SSID", Utils.removeDoubleQuotes(network.SSID));

                    accTab = Datamodel.getNextInstance(accTab);
                    Datamodel.<String>set(accTab, "SSIDReference", ssidTab.objectPath());
                    // Only the currently connected profile (Status.CURRENT) is reported as
                    // Enabled. Every other status becomes Disabled.
                    if (network.status == WifiConfiguration.Status.CURRENT){
                        Datamodel.<String>set(accTab, "Status", "Enabled");}
                    else{
                        Datamodel.<String>set(accTab, "Status", "Disabled");}


                }
                // Called with the last row reached in each table, after every profile has been
                // written.
                Datamodel.clearNextInstances(accTab);
                Datamodel.clearNextInstances(ssidTab);
            } catch (Exception ex) {
                errorMessage = ex.toString();
                Log.e(tag, getClass().getSimpleName(), ex);
                resultCode = CWMPResultCode.INTERNAL_ERROR;
            }

        } while (false);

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
