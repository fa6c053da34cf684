/*
 * Handles writes to the DeviceOwner object in two phases, chosen by getStillChecking. While
 * checking, it accepts only "remove-privileges" as the Action value. When applying, it reads
 * Action back from the data model and gives up device owner rights through AdmReceiver. Any other
 * action yields INVALID_PARAMETER_VALUE, and an exception yields INTERNAL_ERROR with its text.
 */
package com.cydalor.torrofen.android.hooks;

import android.content.Context;

import androidx.annotation.NonNull;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.utils.AdmReceiver;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.SDK;
import com.cydalor.torrofen.android.utils.Utils;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.WriteHook;
import com.cydalor.torrofen.datamodel.WriteHookRequest;
import com.cydalor.torrofen.type.CWMPResultCode;

class DeviceOwnerWriteHook implements WriteHook {
    private final String object = "Device.DeviceInfo.X_CYDALOR-COM_DeviceOwner.";
    private String tag;

    DeviceOwnerWriteHook(@NonNull String tag) {
        this.tag = tag;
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
            // Only Action is checked; any other parameter name, or a null value, passes.
            if (shortName != null && shortName.equals("Action") &&
                    value != null && !value.equals("remove-privileges")) {
                resultCode = CWMPResultCode.INVALID_PARAMETER_VALUE;
            }
        }
        else {
            try {
                Context context = SDK.getContext(hookRequest.getContext());
                // Read again from the data model when applying; a null value throws on equals and
                // is caught as INTERNAL_ERROR.
                String action = Datamodel.<String>get(this.object + "Action");
                if (action.equals("remove-privileges")) {
                    AdmReceiver.removePrivileges(context);
                } else {
                    resultCode = CWMPResultCode.INVALID_PARAMETER_VALUE;
                }
            }
            catch (Exception ex) {
                errorMessage = ex.toString();
                Log.e(tag, getClass().getSimpleName(), ex);
                resultCode = CWMPResultCode.INTERNAL_ERROR;
            }
        }

        hookResponse = (new HookResponse.Builder())
                .withDescription(errorMessage)
                .withResultCode(resultCode)
                .build();

        return hookResponse;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public String name() {
        return this.object;
    }
}
