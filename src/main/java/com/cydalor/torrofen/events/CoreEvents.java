package com.cydalor.torrofen.events;

/**
 * Called by the SDK once the core layer has started.
 */
public interface CoreEvents {
    void onSuccess();
}
