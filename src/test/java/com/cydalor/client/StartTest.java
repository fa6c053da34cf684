/*
 * Checks what starting a core publishes and registers. This covers the client name and version,
 * flavor and wrapper version under X_CYDALOR-COM_DeviceInfo, a CPE ID kept in cpe.dat under the
 * root path, object templates added before start or through settings, and read hooks. It also
 * checks that a key refused by the licence check stops start before the core event fires. Finally,
 * it checks that environment values round-trip through TorroFen and that invalid names are
 * refused.
 */
package com.cydalor.client;

import com.cydalor.torrofen.AxEvents;
import com.cydalor.torrofen.AxException;
import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.TorroFen;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.ObjectParam;
import com.cydalor.torrofen.datamodel.ObjectTemplate;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.ReadHookRequest;
import org.junit.Test;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class StartTest extends CoreFixture {
    private static final String INFO = "Device.DeviceInfo.";
    private static final String WRAPPER = INFO + "X_CYDALOR-COM_DeviceInfo.";

    @Test
    public void startMakesThePublishedCpeAndRegistersTheClientsParts() throws Exception {
        // Template added directly before start. Its Size of 3 must appear after start, as must the
        // Name from the template passed in settings.
        Datamodel.addDatamodelTemplate(new ObjectTemplate("Device.X_TEST-COM_Start", "Queued",
                new ObjectParam[]{new ObjectParam("Size", 3)}));
        // The hook writes its own parameter, so reading Value afterwards shows the hook was
        // registered with the new core.
        Datamodel.registerReadHook(new ReadHook() {
            public HookResponse hook(ReadHookRequest request) {
                try {
                    Datamodel.set("Device.X_TEST-COM_StartHook.Value", "from hook");
                } catch (AxException e) {
                    throw new RuntimeException(e);
                }
                return new HookResponse.Builder().build();
            }

            public void cleanup() {
            }

            public String name() {
                return "Device.X_TEST-COM_StartHook.";
            }
        });
        AtomicInteger started = new AtomicInteger();
        start(settings(root).withClientName("Client").withClientVersion("2.1")
                .withEvents(new AxEvents.Builder().withCoreEvents(started::incrementAndGet).build())
                .withDatamodelObjectTemplate(new ObjectTemplate("Device.X_TEST-COM_Start", "FromSettings",
                        new ObjectParam[]{new ObjectParam("Name", "x")})));

        // The core event fires exactly once during start.
        assertEquals(1, started.get());
        assertTrue(new File(root, "cpe.dat").isFile());
        String id = Datamodel.get(WRAPPER + "CPEID");
        assertNotNull(id);
        // The same CPE ID is published in the data model and as the environment value
        // __DESKTOP_CLIENT_CPEID__.
        assertEquals(id, TorroFen.getEnv("__DESKTOP_CLIENT_CPEID__"));
        // With the default settings, the ID's source is reported as SERIAL_NUMBER.
        assertEquals("SERIAL_NUMBER", Datamodel.get(WRAPPER + "CPEIDSource"));
        assertEquals("Client", Datamodel.get(WRAPPER + "ClientName"));
        assertEquals("2.1", Datamodel.get(WRAPPER + "ClientVersion"));
        assertEquals("LIB", Datamodel.get(INFO + "ProductClass"));
        assertEquals("cydalor", Datamodel.get(WRAPPER + "ReleaseFlavor"));
        assertEquals("1.3.0-rc1", Datamodel.get(WRAPPER + "WrapperVersion"));
        assertEquals(3, (int) Datamodel.get("Device.X_TEST-COM_Start.Queued.Size"));
        assertEquals("x", Datamodel.get("Device.X_TEST-COM_Start.FromSettings.Name"));
        assertEquals("from hook", Datamodel.get("Device.X_TEST-COM_StartHook.Value"));

        // cpe.dat is read again: the same ID; another root path gets an ID of its own
        start(settings(root));
        assertEquals(id, Datamodel.get(WRAPPER + "CPEID"));
        assertEquals(id, TorroFen.getEnv("__DESKTOP_CLIENT_CPEID__"));
        start(settings(tmp.newFolder("other")));
        assertNotEquals(id, Datamodel.get(WRAPPER + "CPEID"));
    }

    @Test
    public void aKeyIsRefusedByTheLicenceCheck() {
        AtomicInteger started = new AtomicInteger();
        // This key is refused by the licence check, and the exception message must mention
        // "licence".
        RuntimeException e = assertThrows(RuntimeException.class, () -> start(settings(root)
                .withKey("client:secret@acs.example/acs?port=443")
                .withEvents(new AxEvents.Builder().withCoreEvents(started::incrementAndGet).build())));
        assertTrue(e.getMessage(), e.getMessage().contains("licence"));
        // started stays 0 because the core event never fires for a refused key.
        assertEquals(0, started.get());
    }

    @Test
    public void environmentRoundTrips() throws Exception {
        start(settings(root));
        // Names with dots, dashes and underscores are accepted. Values keep their type, so 42
        // comes back as a number, not a string.
        TorroFen.setEnv("test.env_name-1", "value");
        TorroFen.setEnv("test.env_number", 42);
        assertEquals("value", TorroFen.getEnv("test.env_name-1"));
        assertEquals(42, TorroFen.getEnv("test.env_number"));
        // A name that was never set gives null rather than an exception.
        assertNull(TorroFen.getEnv("test.env_never_set"));
        // A space in the name, an empty name and a null name all throw AxException. Only the null
        // case's message is checked.
        assertThrows(AxException.class, () -> TorroFen.setEnv("bad name", "v"));
        assertThrows(AxException.class, () -> TorroFen.setEnv("", "v"));
        AxException e = assertThrows(AxException.class, () -> TorroFen.getEnv(null));
        assertEquals("invalid environment value name", e.getMessage());
    }
}
