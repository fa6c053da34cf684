package com.cydalor.torrofen.datamodel;

/**
 * Called by the core before the parameters of the object it serves are read.
 */
public interface ReadHook {
    HookResponse hook(ReadHookRequest request);

    void cleanup();

    /**
     * @return the object path served, e.g. "Device.DeviceInfo.MemoryStatus.", with "{i}" standing
     * for an instance number
     */
    String name();
}
