/*
 * Reboots the device when the Reboot object is written with Requested set to "Now". The checking
 * pass accepts any value. Only the applying pass reads Requested from the Datamodel and starts the
 * reboot through su, reporting any exception as INTERNAL_ERROR.
 */
package com.cydalor.torrofen.android.hooks;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.Utils;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.WriteHook;
import com.cydalor.torrofen.datamodel.WriteHookRequest;
import com.cydalor.torrofen.type.CWMPResultCode;

/**
 * Implements a hook that performs a device reboot if requested
 * in attribute 'Requested'.
 */
class RebootHook implements WriteHook {

    private final String object = "Device.DeviceInfo.X_CYDALOR-COM_Reboot.";

    private String tag;


    RebootHook(String tag) {
        this.tag = tag;
    }

    @Override
    public String name() {
        return object;
    }


    @Override
    public HookResponse hook(WriteHookRequest request) {
        Utils.printHookInfo(tag, this.getClass().getSimpleName(), request);
        String description;
        CWMPResultCode resultCode = CWMPResultCode.SUCCESS;
        if(!request.getStillChecking()) {
            try {
                String requested = Datamodel.get(object + "Requested");
                // Any other value of Requested does nothing and still returns SUCCESS; a null
                // value throws here and ends in the catch.
                if (requested.equals("Now")) {
                    String[] cmd = {"/system/bin/su", "-c", "reboot now"};
                    // exec returns as soon as the process is started, so SUCCESS is reported
                    // without waiting for the reboot or reading its exit code.
                    Runtime.getRuntime().exec(cmd);
                }
                description = null;
            } catch (Exception e) {
                description = e.toString();
                Log.e(tag, this.getClass().getSimpleName(), e);
                resultCode = CWMPResultCode.INTERNAL_ERROR;
            }
        }else{
            description = null;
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
