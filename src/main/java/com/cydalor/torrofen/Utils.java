package com.cydalor.torrofen;

/**
 * Internal helpers shared by the SDK classes.
 */
class Utils {

    /**
     * Names are made of letters, digits, '.', '_' and '-', e.g. "Device.DeviceInfo.ModelName" or
     * "__api_flavor__".
     * @param name the datamodel or environment name
     * @return true for null, empty, or a name holding any other character
     */
    static boolean nameIsInvalid(String name) {
        return name == null || name.isEmpty() || !name.matches("[A-Za-z0-9._-]+");
    }
}
