package com.cydalor.torrofen.example;

import com.cydalor.torrofen.AxException;
import com.cydalor.torrofen.AxSettings;
import com.cydalor.torrofen.TorroFen;
import com.cydalor.torrofen.type.LogLevel;

import java.io.File;
import java.io.FileWriter;

/**
 * The example of TorroFen's javadoc, run against the core stand-in: an empty key (no licence key
 * can be made here), the native library and the root path on this machine. The root path gets an
 * ACS stand-in request file, so the session shows the ACS reading the device.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : "target/example-root");
        root.mkdirs();
        try (FileWriter requests = new FileWriter(new File(root, "acs-requests.txt"))) {
            requests.write("get Device.DeviceInfo.SoftwareVersion Device.DeviceInfo.X_CYDALOR-COM_DeviceInfo.\n");
            requests.write("set Device.ManagementServer.PeriodicInformInterval=300\n");
        }

        AxSettings settings = AxSettings.Builder()
                .withPeriodic(600)
                .noBoot()
                .spv("P1", "V1")
                .spv("P2", "V2")
                .spv("P3", "V3")
                .withLogTag("CPE_LOG")
                .withLogLevel(LogLevel.INFO)
                .atDependencyPath(new File(System.getProperty("torrofen.native", "target/native")).getAbsolutePath())
                .withKey("")
                .withEvents(null)
                .atRootPath(root.getAbsolutePath())
                .withClientName("MyClientName")
                .withClientVersion("1.2.x")
                .build();
        try {
            TorroFen mobility = new TorroFen(settings);
            try {
                mobility.start();
                mobility.run();
                // the session the run() queued
                mobility.start();
            } catch (AxException exception) {
                System.err.println("session failed: " + exception.getMessage());
            }
            mobility.shutdown();
        } catch (AxException exception) {
            System.err.println("TorroFen could not start: " + exception.getMessage());
        }
    }
}
