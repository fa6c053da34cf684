/*
 * Reads the Mac serial number by running ioreg -l and parsing the IOPlatformSerialNumber entry;
 * manufacturer and model are fixed strings.
 */
package com.cydalor.torrofen.os;

class MacOS extends OS {

    @Override
    public String getSerialNumber() {
        final CommandResult result = Command.run("/usr/sbin/ioreg", "-l");
        if (!result.success()) {
            return "";
        }
        final String serial = result.find("IOPlatformSerialNumber");
        if (serial.isEmpty()) {
            return "";
        }
        // For a line such as "IOPlatformSerialNumber" = "ABC123", the last space-separated token
        // is "ABC123", which becomes ABC123 once quotes are removed.
        final String[] split = serial.split(" ");
        return split[split.length - 1].trim().replace("\"", "");
    }

    @Override
    public String getManufacturer() {
        return "Apple";
    }

    @Override
    public String getModel() {
        return "unavailable";
    }
}
