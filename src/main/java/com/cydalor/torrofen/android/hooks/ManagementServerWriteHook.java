/*
 * Passes a newly written periodic inform interval from the ManagementServer object to the app
 * settings. The checking phase accepts every value. Only the apply phase acts: it reads the
 * interval with getPending and hands it, with the request's context, to
 * AxSettings.updatePeriodicInterval. Failures are returned as INTERNAL_ERROR with the exception
 * text.
 */
package com.cydalor.torrofen.android.hooks;

import android.content.Context;

import androidx.annotation.NonNull;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.AxSettings;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.SDK;
import com.cydalor.torrofen.android.utils.Utils;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.WriteHook;
import com.cydalor.torrofen.datamodel.WriteHookRequest;
import com.cydalor.torrofen.type.CWMPResultCode;

class ManagementServerWriteHook implements WriteHook {
    private final String object = "Device.ManagementServer.";
    private final String tag;

    ManagementServerWriteHook(@NonNull String tag) {
        this.tag = tag;
    }

    @Override
    public HookResponse hook(@NonNull WriteHookRequest hookRequest) {
        Utils.printHookInfo(tag, getClass().getSimpleName(), hookRequest);

        HookResponse hookResponse;
        CWMPResultCode resultCode = CWMPResultCode.SUCCESS;
        String errorDescription = null;

        // Hook root object
        if (!hookRequest.getStillChecking()) {
            try {
                // Read with getPending rather than get and unboxed to int, so a null value throws
                // and is reported by the catch below.
                int interval = Datamodel.<Integer>getPending("Device.ManagementServer.PeriodicInformInterval");
                Context context = SDK.getContext(hookRequest.getContext());
                AxSettings.updatePeriodicInterval(context, interval);
            } catch (Exception ex) {
                errorDescription = ex.toString();
                Log.e(tag, getClass().getSimpleName(), ex);
                resultCode = CWMPResultCode.INTERNAL_ERROR;
            }
        }

        hookResponse = (new HookResponse.Builder()).
                withDescription(errorDescription).
                withResultCode(resultCode).
                build();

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
