package com.cydalor.torrofen.datamodel;

/**
 * What the core hands to a hook: the hook information and the platform context (the Android
 * Context, null on desktop).
 */
abstract class HookRequest {
    private final HookInfo info;
    private final Object context;

    HookRequest(HookInfo info, Object context) {
        this.info = info;
        this.context = context;
    }

    /**
     * @return the object or instance path, e.g. "Device.WiFi.SSID.2"
     */
    public String getPath() {
        return info.getObjectName();
    }

    /**
     * @return the parameter name, e.g. "Enable"
     */
    public String getName() {
        return info.getParameter();
    }

    public String getValue() {
        return info.getValue();
    }

    public boolean getStillChecking() {
        return info.getStillChecking();
    }

    public Object getContext() {
        return context;
    }

    @Override
    public String toString() {
        return info.toString();
    }
}
