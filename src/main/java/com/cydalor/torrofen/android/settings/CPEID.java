package com.cydalor.torrofen.android.settings;

/**
 * Where the CPE ID comes from; INVALID marks a stored ID whose source is unknown.
 */
public enum CPEID {
    IMEI,
    ANDROID_ID,
    SERIAL,
    UUID,
    INVALID
}
