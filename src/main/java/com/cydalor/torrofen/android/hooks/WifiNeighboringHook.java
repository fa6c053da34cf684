/*
 * Runs a scan of nearby WiFi networks when DiagnosticsState is written and publishes the result
 * rows. The checking pass rejects any DiagnosticsState value other than Requested. The applying
 * pass asks Wifi.getNeighbors for entries, saveResult writes one Result instance per entry,
 * DiagnosticsState is set to Completed or Error, and a DIAGNOSTICS_COMPLETE event is scheduled.
 * Only a failure to set the state or schedule the event is returned as INTERNAL_ERROR; scan
 * failures show up as Error in the Datamodel.
 */
package com.cydalor.torrofen.android.hooks;

import android.content.Context;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.TorroFen;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.SDK;
import com.cydalor.torrofen.android.utils.Utils;
import com.cydalor.torrofen.android.utils.Wifi;
import com.cydalor.torrofen.android.utils.WifiEntry;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.Table;
import com.cydalor.torrofen.datamodel.WriteHook;
import com.cydalor.torrofen.datamodel.WriteHookRequest;
import com.cydalor.torrofen.type.CWMPResultCode;
import com.cydalor.torrofen.type.TR69Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the neighboring WiFi diagnostic. DiagnosticsState may only be set to "Requested";
 * afterwards it is set to "Completed" or "Error" and a DIAGNOSTICS_COMPLETE event is scheduled.
 */
class WifiNeighboringHook implements WriteHook {
    private String tag;
    private final String object = "Device.WiFi.NeighboringWiFiDiagnostic.";

    WifiNeighboringHook(String tag) {
        this.tag = tag;
    }

    /**
     * Writes one Result row per scan entry, starting from the first instance, and drops the rows
     * after them. A failure on one row is logged and the loop moves on to the next entry.
     */
    private void saveResult(List<WifiEntry> entries) {
        try {
            // Each entry advances to the next instance before writing, so N entries fill N
            // instances in the order the scan returned them.
            Table instance = Datamodel.getObjectInstance(object + "Result.");
            for(WifiEntry entry: entries) {
                instance = Datamodel.getNextInstance(instance);
                try {
                    Datamodel.set(instance, "SSID", entry.getSSID());
                    Datamodel.set(instance, "BSSID", entry.getBSSID());
                    Datamodel.set(instance, "Channel", entry.getChannel());
                    Datamodel.set(instance, "SignalStrength", entry.getRSSI());
                    Datamodel.set(instance, "SecurityModeEnabled", entry.getSecurity());
                    Datamodel.set(instance, "EncryptionMode", entry.getEncryption());
                } catch(Exception e) {
                    Log.e(tag, "saveResult <List>:", e);
                }
            }
            // With an empty list the loop never advances, so clearing starts from the table start;
            // the error path in hook relies on this to drop every earlier row.
            Datamodel.clearNextInstances(instance);
        } catch(Exception e) {
            // A failure here is only logged, so hook cannot tell whether the rows were written.
            Log.e(tag, "saveResult <List>:", e);
        }
    }

    @Override
    public String name() {
        return object;
    }

    @Override
    public HookResponse hook(WriteHookRequest request) {
        Utils.printHookInfo(tag, getClass().getSimpleName(), request);
        String description = null;
        CWMPResultCode resultCode = CWMPResultCode.SUCCESS;
        if (request.getStillChecking()) {
            String shortName = request.getName();
            String value = request.getValue();
            // Other parameter names, or a null value, pass the check unchanged.
            if (shortName != null && shortName.equals("DiagnosticsState") && value != null) {
                if (!value.equals("Requested")) {
                    resultCode = CWMPResultCode.INVALID_PARAMETER_VALUE;
                }
            }
        } else {
            String status = "Error";
            try {
                Context context = SDK.getContext(request.getContext());
                List<WifiEntry> wifiEntries = Wifi.getNeighbors(context);
                // A null or empty scan skips saveResult, so rows from an earlier run stay in place
                // and the state still becomes Completed.
                if(wifiEntries != null && wifiEntries.size() > 0) {
                    saveResult(wifiEntries);
                }
                // Reached only when nothing above threw; saveResult catches its own errors, so
                // only the context lookup or the scan can leave status at Error.
                status = "Completed";
            } catch (Exception e) {
                // status stays "Error", and no Result row of an earlier run is left
                saveResult(new ArrayList<>());
            }

            // Runs after both outcomes, so the completion event is scheduled whether the scan
            // succeeded or failed.
            try {
                Datamodel.set(object + "DiagnosticsState", status);
                TorroFen.scheduleEvent(TR69Event.DIAGNOSTICS_COMPLETE);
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
