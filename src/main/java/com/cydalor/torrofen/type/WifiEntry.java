package com.cydalor.torrofen.type;

/**
 * One Wi-Fi network as a scan or the current connection reports it.
 */
public interface WifiEntry {
    String getSSID();

    String getBSSID();

    int getChannel();

    int getRSSI();

    String getMode();

    String getSecurity();

    String getEncryption();
}
