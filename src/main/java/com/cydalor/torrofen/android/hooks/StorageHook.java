/*
 * Fills the Storage table with free and total byte counts each time it is read. Two volumes are
 * measured in a fixed order: the data directory and the primary external storage directory. Each
 * is written into the next table instance together with its absolute path, and instances after the
 * last one written are cleared. Any exception, such as StatFs rejecting a path, ends as
 * INTERNAL_ERROR.
 */
package com.cydalor.torrofen.android.hooks;

import android.os.Environment;
import android.os.StatFs;

import androidx.core.util.Pair;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.Utils;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.ReadHookRequest;
import com.cydalor.torrofen.datamodel.Table;
import com.cydalor.torrofen.type.CWMPResultCode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class StorageHook implements ReadHook {
    private String tag;
    private final String object = "Device.DeviceInfo.X_CYDALOR-COM_FileSystem.Storage.";

    StorageHook(String tag) {
        this.tag = tag;
    }

    public String name() {
        return object;
    }

    /**
     * Returns (free, total) in bytes for the file system holding f; StatFs measures the whole
     * volume, so both numbers describe the volume, not the directory.
     */
    private Pair<Long, Long> readStorageStats(File f) {
        StatFs statFs = new StatFs(f.getPath());
        // Note this is the total, in case the volume is multi mounted the values don't add up
        return Pair.create(statFs.getFreeBytes(), statFs.getTotalBytes());
    }

    public HookResponse hook(ReadHookRequest request) {
        String description;
        CWMPResultCode resultCode = CWMPResultCode.SUCCESS;
        Utils.printHookInfo(tag, this.getClass().getSimpleName(), request);
        try {
            // Get the storage table to start from
            Table instance = Datamodel.getObjectInstance(object);
            // List order fixes row order: the data directory is written before external storage,
            // each to the instance after the previous one.
            List<File> files = new ArrayList<>();
            files.add(Environment.getDataDirectory());
            files.add(Environment.getExternalStorageDirectory());

            for (File file: files) {
                // The instance is advanced before writing, so the instance returned by
                // getObjectInstance is only a starting point and is never written to itself.
                instance = Datamodel.getNextInstance(instance);
                Pair<Long, Long> freeAndTotal = readStorageStats(file);
                if (freeAndTotal.first != null) {
                    Datamodel.set(instance, "FreeStorage", freeAndTotal.first);
                }
                if (freeAndTotal.second != null) {
                    Datamodel.set(instance, "TotalStorage", freeAndTotal.second);
                }
                Datamodel.set(instance, "Path", file.getAbsolutePath());
            }
            // drop the instances after the last one written
            Datamodel.clearNextInstances(instance);
            description = null;
        } catch (Exception e) {
            description = e.toString();
            Log.e(tag, this.getClass().getSimpleName(), e);
            resultCode = CWMPResultCode.INTERNAL_ERROR;
        }
        return new HookResponse.Builder()
                .withDescription(description)
                .withResultCode(resultCode)
                .build();
    }

    public void cleanup() {
    }
}
