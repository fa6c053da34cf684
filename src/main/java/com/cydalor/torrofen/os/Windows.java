package com.cydalor.torrofen.os;

class Windows extends OS {

    /**
     * "wmic ALIAS get PROPERTY /value" prints "Property=value"; a failed run or no such line gives
     * an empty string.
     */
    private static String query(String alias, String property) {
        final CommandResult result = Command.run("wmic", alias, "get", property, "/value");
        if (!result.success()) {
            return "";
        }
        final String line = result.find(property + "=");
        if (line.isEmpty()) {
            return "";
        }
        return line.substring(line.indexOf('=') + 1).trim();
    }

    @Override
    public String getSerialNumber() {
        return query("bios", "SerialNumber");
    }

    @Override
    public String getManufacturer() {
        return query("computersystem", "Manufacturer");
    }

    @Override
    public String getModel() {
        return query("computersystem", "Model");
    }
}
