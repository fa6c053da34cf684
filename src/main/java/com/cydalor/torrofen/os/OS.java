/*
 * Abstract per-platform source of a device's serial number, manufacturer and model. getOS returns
 * Windows for OSKind.WINDOWS and MacOS for any other kind, including null.
 */
package com.cydalor.torrofen.os;

public abstract class OS {

    public static OS getOS(OSKind kind) {
        if (kind == OSKind.WINDOWS) {
            return new Windows();
        } else {
            return new MacOS();
        }
    }

    public abstract String getSerialNumber();
    public abstract String getManufacturer();
    public abstract String getModel();
}
