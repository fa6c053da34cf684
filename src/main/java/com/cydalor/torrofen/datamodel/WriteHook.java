package com.cydalor.torrofen.datamodel;

/**
 * Called by the core when the ACS writes a parameter of the object it serves: once while the
 * request is still checked, and once after the values are stored.
 */
public interface WriteHook {
    HookResponse hook(WriteHookRequest request);

    void cleanup();

    /**
     * @return the object path served, e.g. "Device.WiFi.SSID.{i}", with "{i}" standing for an
     * instance number
     */
    String name();
}
