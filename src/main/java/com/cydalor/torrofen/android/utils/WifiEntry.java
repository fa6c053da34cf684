/*
 * Holds one Wi-Fi network's values for the library's WifiEntry interface and serializes them with
 * Gson. The constructor is private, so entries come from WifiEntryBuilder, whose defaults fill any
 * value left unset. The values live in a WifiEntryData that toString turns into JSON and that
 * Wifi.getCurrentWiFi patches afterwards through the package-private updatePropertyValue.
 */
package com.cydalor.torrofen.android.utils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class WifiEntry implements com.cydalor.torrofen.type.WifiEntry {
    private WifiEntryData data;

    private WifiEntry(String SSID, String BSSID, int channel, int RSSI, String mode, String security, String encryption) {
        data = new WifiEntryData(SSID, BSSID, channel, RSSI, mode, security, encryption);
    }

    public String getSSID() {
        return data.SSID;
    }
    public String getBSSID() {
        return data.BSSID;
    }
    public int getChannel() {
        return data.channel;
    }
    public int getRSSI() {
        return data.RSSI;
    }
    public String getMode() {
        return data.mode;
    }
    public String getSecurity() {
        return data.security;
    }
    public String getEncryption() {
        return data.encryption;
    }
    /**
     * Only Security, Encryption and BSSID are recognised, case-sensitively; any other key is
     * ignored. Unlike the builder, this method stores a null value as given.
     */
    void updatePropertyValue(String key, String value) {
        switch (key) {
            case "Security":
                data.security = value;
                break;
            case "Encryption":
                data.encryption = value;
                break;
            case "BSSID":
                data.BSSID = value;
            default:
                break;
        }
    }

    @Override
    public String toString() {
        // Creates a new Gson on each call; the JSON uses the SerializedName keys ssid, bssid,
        // channel, rssi, mode, security and encryption, and Gson leaves out null fields by
        // default.
        return new Gson().toJson(data);
    }

    /**
     * With no setter called, build gives an empty SSID, channel -1, RSSI Constants.UNAVAILABLE and
     * None for mode, security and encryption. The String setters ignore null and keep the default;
     * the int setters take any value, including frequencyToChannel's -1.
     */
    static class WifiEntryBuilder {
        private String SSID = "";
        private String BSSID = "00:00:00:00:00:00";
        private int channel = -1;
        private int RSSI = Constants.UNAVAILABLE;
        private String mode = "None";
        private String security = "None";
        private String encryption = "None";

        WifiEntryBuilder withSSID(String SSID) {
            if (SSID != null)
                this.SSID = SSID;
            return this;
        }
        WifiEntryBuilder withBSSID(String BSSID) {
            if (BSSID != null)
                this.BSSID = BSSID;
            return this;
        }
        WifiEntryBuilder withChannel(int channel) {
            this.channel = channel;
            return this;
        }
        WifiEntryBuilder withRSSI(int RSSI) {
            this.RSSI = RSSI;
            return this;
        }
        WifiEntryBuilder withMode(String mode) {
            if (mode != null)
                this.mode = mode;
            return this;
        }
        WifiEntryBuilder withSecurity(String security) {
            if (security != null)
                this.security = security;
            return this;
        }
        WifiEntryBuilder withEncryption(String encryption) {
            if (encryption != null)
                this.encryption = encryption;
            return this;
        }
        WifiEntry build() {
            return new WifiEntry(this.SSID, this.BSSID, this.channel, this.RSSI,
                    this.mode, this.security, this.encryption);
        }
    }

    /**
     * SerializedName fixes the JSON names, so renaming these fields leaves the toString output
     * unchanged. The fields stay mutable and package-visible because updatePropertyValue writes
     * them after construction.
     */
    static class WifiEntryData {
        @SerializedName("ssid")
        String SSID;
        @SerializedName("bssid")
        String BSSID;
        @SerializedName("channel")
        int channel;
        @SerializedName("rssi")
        int RSSI;
        @SerializedName("mode")
        String mode;
        @SerializedName("security")
        String security;
        @SerializedName("encryption")
        String encryption;

        WifiEntryData(String SSID, String BSSID, int channel, int RSSI, String mode, String security, String encryption) {
            this.SSID = SSID;
            this.BSSID = BSSID;
            this.channel = channel;
            this.RSSI = RSSI;
            this.mode = mode;
            this.security = security;
            this.encryption = encryption;
        }
    }
}
