/*
 * Checks how two static fields of the SDK class change what the core allows and publishes; the
 * tests reach these fields by reflection. One test sets flavor to "isp" and expects calls off the
 * allowed list to throw. Under that flavor, a start with a client name still runs, publishes the
 * flavor, and builds SoftwareVersion from the TR-143 and wrapper versions. The other test sets
 * manifestFlavorVersion and reads it back as WrapperVersion. Each test puts the static field back
 * in a finally block, so the value does not carry into later tests in the same JVM.
 */
package com.cydalor.client;

import com.cydalor.torrofen.AxSettings;
import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.TorroFen;
import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class FlavorTest extends CoreFixture {
    private static final String INFO = "Device.DeviceInfo.";

    @Test
    public void theIspFlavorBlocksOutsideCallsNotOnItsList() throws Exception {
        start(settings(root));
        // Read before the flavor changes, so the last assertion can show that the isp flavor
        // leaves version() itself unchanged.
        String version = TorroFen.version();
        assertEquals(version, Datamodel.get(INFO + "SoftwareVersion"));

        Field flavor = Class.forName("com.cydalor.torrofen.SDK").getDeclaredField("flavor");
        flavor.setAccessible(true);
        Object was = flavor.get(null);
        // From here on, calls not on the flavor's list throw RuntimeException. Even a builder
        // option such as withLogTag counts as a blocked call.
        flavor.set(null, "isp");
        try {
            RuntimeException e = assertThrows(RuntimeException.class, () -> AxSettings.Builder().withLogTag("TAG"));
            assertEquals("not allowed to call this method", e.getMessage());
            assertThrows(RuntimeException.class, () -> TorroFen.getEnv("test.name"));
            assertThrows(RuntimeException.class, () -> Datamodel.getPending(INFO + "ProductClass"));

            // listed calls pass, with the SDK's own calls inside them
            start(settings(root).withClientName("isp client").noPeriodic());
            // The start above passes a client name and turns periodic informs off, and this start
            // then runs without being blocked.
            fen.start();
            assertEquals("isp", Datamodel.get(INFO + "X_CYDALOR-COM_DeviceInfo.ReleaseFlavor"));
            // Under this flavor, SoftwareVersion is the TR143Version parameter with 1.3.0-rc1
            // appended directly, with no separator.
            assertEquals(Datamodel.get(INFO + "X_CYDALOR-COM_DeviceInfo.TR143Version") + "1.3.0-rc1",
                    Datamodel.get(INFO + "SoftwareVersion"));
            assertEquals(version, TorroFen.version());
        } finally {
            // Puts back the value saved before the test, so other tests see the flavor they
            // started with.
            flavor.set(null, was);
        }
    }

    @Test
    public void theManifestsFlavorVersionIsTheWrapperVersion() throws Exception {
        Field version = Class.forName("com.cydalor.torrofen.SDK").getDeclaredField("manifestFlavorVersion");
        version.setAccessible(true);
        // as read from a jar's manifest
        version.set(null, "1.4.0");
        try {
            start(settings(root));
            assertEquals("1.4.0", Datamodel.get(INFO + "X_CYDALOR-COM_DeviceInfo.WrapperVersion"));
        } finally {
            // Cleared to null rather than to a saved value, so later tests in the JVM see no
            // manifest version.
            version.set(null, null);
        }
    }
}
