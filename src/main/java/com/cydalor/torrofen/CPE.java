package com.cydalor.torrofen;

import com.cydalor.torrofen.os.OS;
import com.cydalor.torrofen.os.OSKind;
import com.cydalor.torrofen.utils.Cypher;
import com.cydalor.torrofen.utils.File;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

/**
 *  CPE ID Implementation
 */
class CPE {
    /**
     * CPE Information Object
     */
    private static class Info {
        @SerializedName("id")
        String id;
        @SerializedName("model")
        String model;
        @SerializedName("manufacturer")
        String manufacturer;
        @SerializedName("source")
        CPEID source;

        Info() {
            // Any desktop OS other than Windows is read as MAC_OS.
            OSKind os = SDK.isWindows() ? OSKind.WINDOWS : OSKind.MAC_OS;
            OS current = OS.getOS(os);
            // Only the Cypher.md5Crypt result of the serial number is kept in id. The serial
            // itself is never stored.
            this.id = Cypher.md5Crypt(current.getSerialNumber());
            this.model = current.getModel();
            this.manufacturer = current.getManufacturer();
            this.source = CPEID.SERIAL_NUMBER;
        }
    }

    /**
     * CPE ID types
     */
    enum CPEID {
        SERIAL_NUMBER,
    }

    /* Information object holder */
    private Info info;

    /**
     * CPE Constructor
     * @param settings settings instance where the root path could be retrieved
     * @throws IOException if the file is not accessible
     */
    CPE(AxSettings settings) throws IOException {
        /* Check for existing file in root path */
        this.info = this.deserialize(settings);
        /* Creating new cpe.dat */
        if (this.info == null) {
            // A new Info is built only when no readable cpe.dat exists. Reusing the file keeps the
            // same ID across runs.
            this.info = new Info();
        }
        // The file is written back on every construction, even when it was just read.
        serialize(settings, info);
    }

    /**
     * Retrieve the file content
     * @param settings settings instance
     * @return the file content
     */
    private Info deserialize(AxSettings settings) {
        return (Info) File.deserialize(getFilename(settings), Info.class);
    }

    /**
     * Write the content to the file
     */
    private void serialize(AxSettings settings, Info content) throws IOException {
        File.serialize(getFilename(settings), content);
    }

    /**
     * Prepare the filename to be in a platform specific format
     * @param settings settings instance
     * @return the correct formatted filename
     */
    private String getFilename(AxSettings settings) {
        // Example: root path "/etc/axagent/files" on a non-Windows host gives
        // "/etc/axagent/files/cpe.dat".
        String divider = SDK.isWindows() ? "\\" : "/";
        return settings.getRootPath() + divider + Constants.CPE_DAT_FILENAME;
    }

    /**
     * Publish the CPE ID as environment value for the corelib
     * @throws AxException if the native call fails
     */
    void publish() throws AxException {
        // Goes through setEnv, so the blockedCall, library-loaded and name checks all apply.
        TorroFen.setEnv("__DESKTOP_CLIENT_CPEID__", this.info.id);
    }

    /**
     * Expose CPE ID value
     * @return the read object
     */
    String getID() {
        return this.info.id;
    }

    /**
     * Expose the source of CPE which determines the method behind uniqueness
     * @return the source of CPE
     */
    String getSource() {
        // Yields "SERIAL_NUMBER", the only source defined.
        return this.info.source.name();
    }

    /**
     * Return this object model attribute
     * @return value of model
     */
    String getModel() {
        return this.info.model;
    }

    /**
     * Return this object manufacturer attribute
     * @return value of manufacturer
     */
    String getManufacturer() {
        return this.info.manufacturer;
    }
}
