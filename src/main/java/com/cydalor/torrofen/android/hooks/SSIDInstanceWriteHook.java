package com.cydalor.torrofen.android.hooks;

import android.content.Context;

import com.cydalor.torrofen.AxException;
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

/**
 * Hook that handles the creation and activation of WiFi networks.
 * Enable can only be set to "1" here; removing a WiFi network is
 * done via a deleteObject call to SSID.i.
 */
class SSIDInstanceWriteHook implements WriteHook {
    private String tag;
    private final String object = "Device.WiFi.SSID.{i}";

    // The passphrase is not part of the SSID instance, so go through all entries in
    // Device.WiFi.AccessPoint until the one with the matching SSID reference is found.
    private String getPassword(String ssidRef) throws AxException {
        // The +1 makes the loop bound exclusive, so indices 1..count are scanned. For example, a
        // count of 3 gives i = 1, 2, 3.
        int endIndex = ((int)Datamodel.get("Device.WiFi." + "AccessPointNumberOfEntries")) + 1;
        // Stays empty when no scanned AccessPoint references the given SSID.
        String passphrase = "";
        for (int i = 1; i < endIndex; i++) {
            String ssidRefPath = String.format(Locale.getDefault(), "%sAccessPoint.%d.SSIDReference", "Device.WiFi.", i);
            String passphrasePath = String.format(Locale.getDefault(), "%sAccessPoint.%d.Security.KeyPassphrase", "Device.WiFi.", i);
            // The first AccessPoint with a matching reference wins, and the scan stops there.
            if(((String)Datamodel.get(ssidRefPath)).equals(ssidRef)) {
                passphrase = Datamodel.get(passphrasePath);
                break;
            }
        }
        return passphrase;
    }

    SSIDInstanceWriteHook(String tag) {
        this.tag = tag;
    }

    @Override
    public String name() {
        return object;
    }

    public HookResponse hook(WriteHookRequest request) {
        Utils.printHookInfo(tag, this.getClass().getSimpleName(), request);
        String description = null;
        CWMPResultCode resultCode = CWMPResultCode.SUCCESS;
        if (request.getStillChecking()) {
            String shortName = request.getName();
            String value = request.getValue();
            // While checking, Enable may only be written as "1". Disabling is done by deleting the
            // instance, and other parameters pass unchecked.
            if (shortName != null && shortName.equals("Enable") && value != null && !value.equals("1")) {
                resultCode = CWMPResultCode.INVALID_PARAMETER_VALUE;
            }
        } else {
            String path = request.getPath();
            // The table index from the request path fills in {i}. For example, index "2" gives
            // node "Device.WiFi.SSID.2".
            String idx = Utils.getTableIndex(path);
            String node = object.replace("{i}", idx);

            try {
                Context context = SDK.getContext(request.getContext());
                boolean enabled = Datamodel.get(node + ".Enable");
                // A disabled SSID is left alone and reported as success with no description.
                if (!enabled) {
                    return new HookResponse.Builder().build();
                }

                // get all information about the new wifi or update
                String ssidName = Datamodel.get(node + ".SSID");
                boolean createdNet = Wifi.addProfile(context, ssidName, getPassword(path));
                // A false result from addProfile is reported as an internal error, not thrown.
                if (!createdNet) {
                    description = "Unable to add a new WiFi profile";
                    resultCode = CWMPResultCode.INTERNAL_ERROR;
                } else {
                    description = "Successfully added WiFi profile";
                }
                Log.d(tag, description);
            } catch (Exception e) {
                description = e.toString();
                Log.e(tag, this.getClass().getSimpleName(), e);
                resultCode = CWMPResultCode.INTERNAL_ERROR;
            }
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
