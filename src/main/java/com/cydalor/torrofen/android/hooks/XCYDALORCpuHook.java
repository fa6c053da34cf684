/*
 * Read hook that refreshes the vendor CPU object each time it is read. It writes usage and core
 * count, then walks one Core instance per core to fill in its frequencies. Any exception stops the
 * walk where it is, is logged, and yields INTERNAL_ERROR with the exception text; otherwise the
 * result is SUCCESS.
 */
package com.cydalor.torrofen.android.hooks;

import android.util.Pair;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.utils.CpuInfo;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.Utils;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.ReadHookRequest;
import com.cydalor.torrofen.datamodel.Table;
import com.cydalor.torrofen.type.CWMPResultCode;

/**
 * Read hook for the vendor CPU object: usage, number of cores and one Core instance per core with
 * its current, minimum and maximum frequency in MHz (-1 when unknown).
 */
class XCYDALORCpuHook implements ReadHook {

    private String tag;
    private final String objectName = "Device.DeviceInfo.X_CYDALOR-COM_CPU.";

    XCYDALORCpuHook(String tag) {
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
            int cores = CpuInfo.getNumberOfCores();
            Datamodel.set(objectName + "Usage", CpuInfo.getUsageCPU());
            Datamodel.set(objectName + "NumberOfCores", cores);
            // table starts at the Core table itself, and each pass replaces it with what
            // getNextInstance returns for it. With 4 cores it is advanced four times and ends on
            // the fourth instance.
            Table table = Datamodel.getObjectInstance(objectName + "Core.");
            for (int i = 0; i < cores; i++) {
                table = Datamodel.getNextInstance(table);
                Pair<Long, Long> minMax = CpuInfo.getMinMaxFreq(i);
                Datamodel.set(table, "CurrentFrequency", CpuInfo.getCurrentFreq(i));
                Datamodel.set(table, "MinFrequency", minMax.first);
                Datamodel.set(table, "MaxFrequency", minMax.second);
            }
            // This is called with the last instance reached, or with the Core table itself when
            // the core count is 0.
            Datamodel.clearNextInstances(table);
        } catch (Exception ex) {
            description = ex.toString();
            Log.e(tag, this.getClass().getSimpleName(), ex);
            resultCode = CWMPResultCode.INTERNAL_ERROR;
        }
        return new HookResponse.Builder().withResultCode(resultCode).withDescription(description).build();
    }
}
