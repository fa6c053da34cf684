package com.cydalor.torrofen.events;

import com.cydalor.torrofen.type.WifiEntry;

import java.util.List;

/**
 * Callbacks of a Wi-Fi scan request.
 */
public interface WifiScanEvents {
    void onScanStarted();

    void onScanFailed();

    void onScanSuccess(List<WifiEntry> neighbors);
}
