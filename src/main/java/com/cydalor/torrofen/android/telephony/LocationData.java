/*
 * Immutable holder of a latitude, a longitude and the name of the provider that gave the fix;
 * Mobile.getLocation fills it from an Android Location, and only this package can construct it.
 */
package com.cydalor.torrofen.android.telephony;

/**
 * Last known position of the device, as returned by Mobile.getLocation.
 */
public final class LocationData {
    private final double latitude;
    private final double longitude;
    private final String provider;

    LocationData(double latitude, double longitude, String provider) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.provider = provider;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvider() {
        return provider;
    }
}
