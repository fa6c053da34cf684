/*
 * Removes the Android WiFi profile of an SSID instance that is being deleted. The value written to
 * Device.WiFi.SSID. is expected to carry a delete marker, and parseValue splits the instance path
 * out of it. That instance's SSID is then read from the Datamodel, wrapped in double quotes and
 * passed to Wifi.removeProfile. A null value or a value without the marker is answered with
 * INTERNAL_ERROR, and no profile is touched.
 */
package com.cydalor.torrofen.android.hooks;

import android.content.Context;

import androidx.core.util.Pair;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.SDK;
import com.cydalor.torrofen.android.utils.Utils;
import com.cydalor.torrofen.android.utils.Wifi;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.WriteHook;
import com.cydalor.torrofen.datamodel.WriteHookRequest;
import com.cydalor.torrofen.type.CWMPResultCode;

/**
 * Handles removal of the WiFi profile of a deleted SSID
 */
class SSIDWriteHook implements WriteHook {

    private String tag;
    private final String object = "Device.WiFi.SSID.";

    /**
     * Extracts SSID instance reference and delete flag from parameter value
     * @param pvalue parameter value of notified parameter
     * @return Pair object containing flag indicating a deletion and string with instance reference
     */
    private Pair<Boolean, String> parseValue(String pvalue) {

        // For example "__delete_object_RPC__:Device.WiFi.SSID.3." splits into two fields and
        // yields (true, "Device.WiFi.SSID.3."); only the text between the first and second colon
        // is kept.
        if (pvalue.contains("__delete_object_RPC__")) {
            String[] fields = pvalue.split(":");
            return Pair.create(true, fields[1]);
        } else {
            return Pair.create(false, pvalue);
        }
    }

    SSIDWriteHook(String tag) {
        this.tag = tag;
    }

    @Override
    public String name() {
        return object;
    }

    public HookResponse hook(WriteHookRequest request) {
        Utils.printHookInfo(tag, this.getClass().getSimpleName(), request);
        String pvalue = request.getValue();
        String description;
        CWMPResultCode resultCode = CWMPResultCode.SUCCESS;

        // getStillChecking is not consulted, so these checks and the removal below run on every
        // call, whichever pass it belongs to.
        if (pvalue == null) {
            String msg = "Value is null, ignoring proc";
            Log.d(tag, msg);
            return new HookResponse.Builder()
                .withResultCode(CWMPResultCode.INTERNAL_ERROR)
                .withDescription(msg)
                .build();
        }

        Pair<Boolean, String> pair = parseValue(pvalue);
        if (!pair.first){
            String msg = "Called without delete option, ignoring proc";
            Log.d(tag, msg);
            return new HookResponse.Builder()
                    .withResultCode(CWMPResultCode.INTERNAL_ERROR)
                    .withDescription(msg)
                    .build();
        }
        try {
            Context context = SDK.getContext(request.getContext());

            // determine the name of the WiFi needed to remove the correct one
            String ssid = Datamodel.get(pair.second + "SSID");
            // The instance path from the value must end with a dot, because "SSID" is appended to
            // it directly; the name read there is passed on with double quotes added.
            String quotedSsid = Utils.addDoubleQuotes(ssid);
            // A false return is reported as INTERNAL_ERROR; both outcomes are logged at debug
            // level with the same description that is sent back.
            boolean removed = Wifi.removeProfile(context, quotedSsid);
            if (!removed) {
                description = "Unable to remove WiFi profile";
                resultCode = CWMPResultCode.INTERNAL_ERROR;
            } else {
                description = "Successfully removed WiFi profile";
            }
            Log.d(tag, description);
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
