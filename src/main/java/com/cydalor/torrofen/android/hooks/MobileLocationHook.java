/*
 * Answers a read of the mobile location object by fetching a location snapshot and writing its
 * latitude, longitude and provider as parameters under the object's path. Unlike the other hooks
 * here it takes no Android context from the request, since Mobile.getLocation is called without
 * arguments. Failures are logged and returned as INTERNAL_ERROR with the exception text.
 */
package com.cydalor.torrofen.android.hooks;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.telephony.LocationData;
import com.cydalor.torrofen.android.telephony.Mobile;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.Utils;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.ReadHookRequest;
import com.cydalor.torrofen.type.CWMPResultCode;

class MobileLocationHook implements ReadHook {

    private String tag;
    private final String objectName = "Device.DeviceInfo.X_CYDALOR-COM_Mobile.Location.";

    MobileLocationHook(String tag) {
        this.tag = tag;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public String name() {
        return objectName;
    }

    @Override
    public HookResponse hook(ReadHookRequest request) {
        Utils.printHookInfo(tag, this.getClass().getSimpleName(), request);
        String description = null;
        CWMPResultCode resultCode = CWMPResultCode.SUCCESS;

        try {
            // If getLocation returns null, the first getter throws a NullPointerException, which
            // the catch below reports as INTERNAL_ERROR with nothing written.
            LocationData locationData = Mobile.getLocation();
            Datamodel.set(objectName+"Latitude", locationData.getLatitude());
            Datamodel.set(objectName+"Longitude", locationData.getLongitude());
            Datamodel.set(objectName+"Provider", locationData.getProvider());

        } catch (Exception ex) {
            description = ex.toString();
            Log.e(tag, this.getClass().getSimpleName(), ex);
            resultCode = CWMPResultCode.INTERNAL_ERROR;
        }
        return new HookResponse.Builder().withResultCode(resultCode).withDescription(description).build();

    }
}
