/*
 * Answers a read of the mobile object by writing two values into the data model: the number of SIM
 * card slots and the name of the active network interface. Both are obtained through the Android
 * context carried by the request. Any exception is logged and reported as INTERNAL_ERROR with its
 * text as description; otherwise the response is SUCCESS.
 */
package com.cydalor.torrofen.android.hooks;

import android.content.Context;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.telephony.SimCard;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.Network;
import com.cydalor.torrofen.android.utils.SDK;
import com.cydalor.torrofen.android.utils.Utils;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.ReadHookRequest;
import com.cydalor.torrofen.type.CWMPResultCode;

class MobileHook implements ReadHook {

    private final String objectName = "Device.DeviceInfo.X_CYDALOR-COM_Mobile.";

    private String tag;

    MobileHook(String tag) {
        this.tag = tag;
    }

    @Override
    public HookResponse hook(ReadHookRequest request) {
        Utils.printHookInfo(tag, this.getClass().getSimpleName(), request);
        String description = null;
        CWMPResultCode resultCode = CWMPResultCode.SUCCESS;

        try {
            Context context = SDK.getContext(request.getContext());
            Datamodel.set(objectName+"SimCardSlots", SimCard.getNumberOfSlots(context));
            // The two writes are separate, so if the interface lookup throws, the SimCardSlots
            // value set just before stays stored while the response still reports INTERNAL_ERROR.
            Datamodel.set(objectName+"ActiveNetworkInterfaceName", Network.getActiveNetworkInterface(context));
        } catch(Exception ex) {
            description = ex.toString();
            Log.e(tag, this.getClass().getSimpleName(), ex);
            resultCode = CWMPResultCode.INTERNAL_ERROR;
        }
        return new HookResponse.Builder().withResultCode(resultCode).withDescription(description).build();
    }

    @Override
    public void cleanup() {

    }

    @Override
    public String name() {
        return objectName;
    }
}
