package com.cydalor.torrofen.datamodel;

import com.cydalor.torrofen.jni.JNI;

/**
 * A handle to an instance of a datamodel table, as the core gives it.
 */
public class Table {
    private final long handle;

    public Table(long handle) {
        this.handle = handle;
    }

    public long getHandle() {
        return handle;
    }

    /**
     * @return the instance path without a trailing dot, e.g. "Device.WiFi.SSID.2"
     */
    public String objectPath() {
        return JNI.dm_instance_object_path(handle);
    }
}
