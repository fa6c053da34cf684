/*
 * Read hook that stores the current CPU usage from CpuInfo into the CPUUsage parameter each time
 * the object is read. Success gives SUCCESS with no description. Any exception from reading or
 * storing is logged and turned into INTERNAL_ERROR, with the exception text as the description.
 */
package com.cydalor.torrofen.android.hooks;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.utils.CpuInfo;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.Utils;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.ReadHookRequest;
import com.cydalor.torrofen.type.CWMPResultCode;

/**
 * Read hook for the TR-181 ProcessStatus object: CPUUsage in percent.
 */
class ProcessStatusHook implements ReadHook {

    private String tag;
    /**
     * The trailing dot matters because parameter paths are made by appending a name, which gives
     * ...ProcessStatus.CPUUsage.
     */
    private final String objectName = "Device.DeviceInfo.ProcessStatus.";

    ProcessStatusHook(String tag) {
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
            Datamodel.set(objectName + "CPUUsage", CpuInfo.getUsageCPU());
        } catch (Exception ex) {
            description = ex.toString();
            Log.e(tag, this.getClass().getSimpleName(), ex);
            resultCode = CWMPResultCode.INTERNAL_ERROR;
        }
        return new HookResponse.Builder().withResultCode(resultCode).withDescription(description).build();
    }
}
