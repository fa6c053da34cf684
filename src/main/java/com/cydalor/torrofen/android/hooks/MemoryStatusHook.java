/*
 * Answers a read of the memory-status object by asking the Android activity service for current
 * memory figures and storing them as two text parameters under the object's path. Each call logs
 * the request and fills in Total and Free. It returns SUCCESS, or INTERNAL_ERROR with the
 * exception text as description if any step throws.
 */
package com.cydalor.torrofen.android.hooks;

import android.app.ActivityManager;
import android.content.Context;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.SDK;
import com.cydalor.torrofen.android.utils.Utils;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.ReadHookRequest;
import com.cydalor.torrofen.type.CWMPResultCode;

class MemoryStatusHook implements ReadHook {

    private String tag;
    /**
     * Path prefix returned by name() and joined with the leaf names below; it ends with a dot so
     * the concatenation gives, for example, Device.DeviceInfo.MemoryStatus.Total.
     */
    private final String objectName = "Device.DeviceInfo.MemoryStatus.";

    MemoryStatusHook(String tag) {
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
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            // getMemoryInfo fills the passed object in place; availMem and totalMem are byte
            // counts, so a 4 GiB total is stored as "4294967296".
            activityManager.getMemoryInfo(memoryInfo);
            long freeMemory = memoryInfo.availMem;
            long totalMemory = memoryInfo.totalMem;
            Datamodel.set(objectName+"Total", Long.toString(totalMemory));
            Datamodel.set(objectName+"Free", Long.toString(freeMemory));

        } catch (Exception ex) {
            description = ex.toString();
            Log.e(tag, this.getClass().getSimpleName(), ex);
            resultCode = CWMPResultCode.INTERNAL_ERROR;
        }
        return new HookResponse.Builder().withResultCode(resultCode).withDescription(description).build();

    }
}
