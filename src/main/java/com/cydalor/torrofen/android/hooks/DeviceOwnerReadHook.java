/*
 * Refreshes the HasPrivileges parameter of the DeviceOwner object on each read, from whether the
 * app holds device owner rights at that moment. A failure to get the context or to write the value
 * returns INTERNAL_ERROR with the exception text. Otherwise the hook returns SUCCESS with no
 * description.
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
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.ReadHookRequest;
import com.cydalor.torrofen.type.CWMPResultCode;

public class DeviceOwnerReadHook implements ReadHook {
    private final String objectName = "Device.DeviceInfo.X_CYDALOR-COM_DeviceOwner.";
    private String tag;

    DeviceOwnerReadHook(@NonNull String tag) {
        this.tag = tag;
    }


    @Override
    public HookResponse hook(@NonNull ReadHookRequest hookRequest) {
        Utils.printHookInfo(tag, getClass().getSimpleName(), hookRequest);

        HookResponse hookResponse;
        CWMPResultCode resultCode = CWMPResultCode.SUCCESS;
        String errorDescription = null;

        try {
            Context context = SDK.getContext(hookRequest.getContext());
            boolean hasPrivileges = AdmReceiver.hasDeviceOwnerPrivileges(context);
            // Written through the full parameter path, which lies under the same object whose read
            // triggered this hook.
            Datamodel.set("Device.DeviceInfo.X_CYDALOR-COM_DeviceOwner.HasPrivileges", hasPrivileges);
        } catch (Exception ex) {
            errorDescription = ex.toString();
            Log.e(tag, getClass().getSimpleName(), ex);
            resultCode = CWMPResultCode.INTERNAL_ERROR;
        }

        hookResponse = (new HookResponse.Builder()).
                withResultCode(resultCode).
                withDescription(errorDescription).
                build();

        return hookResponse;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public String name() {
        return objectName;
    }
}
