/*
 * Read hook that refills the vendor DeviceInfo object on each read from three sources. The CPE ID
 * and its source come from the app's stored CPE, the client name and version from the settings
 * kept by AxSettings, and the SDK version from the build's flavor version. Any failure is logged
 * and reported as INTERNAL_ERROR with the exception text.
 */
package com.cydalor.torrofen.android.hooks;

import android.content.Context;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.AxSettings;
import com.cydalor.torrofen.android.cpe.CPE;
import com.cydalor.torrofen.android.utils.Constants;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.SDK;
import com.cydalor.torrofen.android.utils.Utils;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.ReadHookRequest;
import com.cydalor.torrofen.type.CWMPResultCode;

import torrofen.BuildConfig;

/**
 * Read hook for the vendor DeviceInfo object: the CPE ID and its source from cpe.dat, the client
 * name and version from the kept settings, and the SDK version.
 */
class XCYDALORDeviceInfoHook implements ReadHook {

    private String tag;
    private final String objectName = "Device.DeviceInfo.X_CYDALOR-COM_DeviceInfo.";

    XCYDALORDeviceInfoHook(String tag) {
        this.tag = tag;
    }

    @Override
    public String name() {
        return objectName;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public HookResponse hook(ReadHookRequest request) {
        Utils.printHookInfo(tag, this.getClass().getSimpleName(), request);
        String description = null;
        CWMPResultCode resultCode = CWMPResultCode.SUCCESS;

        try {
            Context context = SDK.getContext(request.getContext());
            CPE cpe = CPE.loadCPE(context);
            Datamodel.set(Constants.DM_CPEID, cpe.getID());
            Datamodel.set(Constants.DM_CPEID_SOURCE, cpe.getSource());
            // restore throws when no settings were kept. The CPE values set just above stay
            // written, while the client name, client version and SDK version are left as they
            // were.
            AxSettings settings = AxSettings.restore(context);
            Datamodel.set(Constants.DM_CLIENT_NAME, settings.getClientName());
            Datamodel.set(Constants.DM_CLIENT_VERSION, settings.getClientVersion());
            // BuildConfig.FLAVOR_VERSION is a build-time constant, so this value changes only with
            // a new build.
            Datamodel.set(Constants.DM_WRAPPER_VERSION, BuildConfig.FLAVOR_VERSION);
        } catch (Exception ex) {
            description = ex.toString();
            Log.e(tag, this.getClass().getSimpleName(), ex);
            resultCode = CWMPResultCode.INTERNAL_ERROR;
        }
        return new HookResponse.Builder().withResultCode(resultCode).withDescription(description).build();
    }
}
