/*
 * Builds the read and write hook lists once, in the constructor, choosing members by build flavor
 * through SDK.isCydalorFlavor, and hands them out as read-only views. Every hook gets the same log
 * tag, and each list keeps the order in which its hooks are added.
 */
package com.cydalor.torrofen.android.hooks;

import android.content.Context;

import androidx.annotation.NonNull;

import com.cydalor.torrofen.android.utils.SDK;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.WriteHook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Hooks {
    private final List<ReadHook> readHooks;
    private final List<WriteHook> writeHooks;


    /**
     * The generic hooks are always added. The Cydalor flavor adds its own read hooks, and
     * ProcessStatusHook is added only outside that flavor.
     */
    private ArrayList<ReadHook> getAvailableReadHooksByFlavor(@NonNull String tag) {
        ArrayList<ReadHook> readHooks = new ArrayList<ReadHook>();

        // generic Hooks (supported by both flavors)
        readHooks.add(new MobileHook(tag));
        readHooks.add(new MemoryStatusHook(tag));
        readHooks.add(new MobileNetworkHook(tag));
        readHooks.add(new MobileLocationHook(tag));
        readHooks.add(new MobileSimCardHook(tag));
        readHooks.add(new PowerManagerHook(tag));
        readHooks.add(new XCYDALORDeviceInfoHook(tag));
        readHooks.add(new XCYDALORCpuHook(tag));
        readHooks.add(new WifiReadHook(tag));
        // Flavor-only read hooks are added after the generic ones, so in the Cydalor flavor they
        // come last.
        if (SDK.isCydalorFlavor()) {
            readHooks.add(new StorageHook(tag));
            readHooks.add(new AccessPointTabInitHook(tag));
            readHooks.add(new PackageManagerReadHook(tag));
            readHooks.add(new NotificationReadHook(tag));
            readHooks.add(new DeviceOwnerReadHook(tag));
        }
        // Because this is the negation of the test above, exactly one of the two flavor blocks
        // runs on any build.
        if (!SDK.isCydalorFlavor()) {
            readHooks.add(new ProcessStatusHook(tag));
        }
        return readHooks;
    }

    /**
     * Both flavors get WifiNeighboringHook and ManagementServerWriteHook. Every other write hook
     * exists only in the Cydalor flavor.
     */
    private ArrayList<WriteHook> getAvailableWriteHooksByFlavor(@NonNull String tag) {
        ArrayList<WriteHook> writeHooks = new ArrayList<WriteHook>();

        // generic Hooks (supported by both flavors)
        writeHooks.add(new WifiNeighboringHook(tag));
        writeHooks.add(new ManagementServerWriteHook(tag));
        if (SDK.isCydalorFlavor()) {
            writeHooks.add(new AccessPointInstanceWriteHook(tag));
            writeHooks.add(new SSIDWriteHook(tag));
            writeHooks.add(new RebootHook(tag));
            writeHooks.add(new SSIDInstanceWriteHook(tag));
            writeHooks.add(new XMPPConnectionServerHook(tag));
            writeHooks.add(new PackageManagerWriteHook(tag));
            writeHooks.add(new NotificationWriteHook(tag));
            writeHooks.add(new DeviceOwnerWriteHook(tag));
        }

        return writeHooks;
    }

    /**
     * Both lists are fixed here; nothing adds or removes hooks afterwards.
     */
    public Hooks(@NonNull Context context, @NonNull String tag) {
        this.readHooks = getAvailableReadHooksByFlavor(tag);
        this.writeHooks = getAvailableWriteHooksByFlavor(tag);
    }

    public List<WriteHook> getWriteHooks() {
        // An unmodifiable view over the list built in the constructor, so callers cannot add or
        // remove hooks.
        return Collections.unmodifiableList(this.writeHooks);
    }

    public List<ReadHook> getReadHooks() {
        return Collections.unmodifiableList(this.readHooks);
    }

}
