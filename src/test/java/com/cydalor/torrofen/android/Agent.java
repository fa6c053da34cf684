package com.cydalor.torrofen.android;

import android.app.Application;
import android.content.Context;

import com.cydalor.torrofen.type.TR69Event;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the agent as MainActivity does but with an empty key (no licence key can be
 * made here), and plays the ACS through the core stand-in's request file.
 */
public final class Agent {
    static {
        // as a device reports it, before the SDK starts
        System.setProperty("java.vendor", "The Android Project");
    }

    private Agent() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static File core() {
        return new File(context().getFilesDir(), "core");
    }

    /**
     * Grant the permissions, make the ACS reachable and start the agent; returns once its BOOT
     * session has ended.
     */
    public static void start(String... permissions) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(permissions);
        core().mkdirs();
        Files.write(new File(core(), "acs-requests.txt").toPath(), new byte[0]);
        int before = answers().length();
        TorroFen.start(application, AxSettings.Builder().withKey("").withClientName("calveLia")
                .withClientVersion("1.0").build(application));
        waitFor(before, 0);
    }

    /**
     * Hand the requests to the ACS stand-in, wake the agent with a connection request and wait for
     * the session's answers
     * @return the answers of these requests
     */
    public static String acs(String... requests) throws Exception {
        int before = answers().length();
        Files.write(new File(core(), "acs-requests.txt").toPath(),
                (String.join("\n", requests) + "\n").getBytes(StandardCharsets.UTF_8));
        TorroFen.scheduleEvent(TR69Event.CONNECTION_REQUEST);
        return waitFor(before, requests.length);
    }

    private static String answers() throws Exception {
        File file = new File(core(), "acs-responses.txt");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static String waitFor(int before, int blocks) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            String added = answers().substring(before);
            String state = com.cydalor.torrofen.Datamodel.get("Device.DeviceInfo.X_CYDALOR-COM_Cycle.State");
            if (added.split("(?m)^> ", -1).length - 1 >= blocks && "OK".equals(state)
                    && new File(core(), "acs-requests.txt").length() == 0) {
                Thread.sleep(50);
                return added;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no session answered: " + answers().substring(before));
    }

    public static void close() {
        TorroFen.close();
    }
}
