/*
 * Checks that the settings builder's values reach a core and that a builder's changes can be
 * applied onto already built settings. The first test shows that the first spv for a parameter
 * wins, and that a later withBoot/noBoot or withPeriodic/noPeriodic call overrides an earlier one.
 * The second test applies a builder over settings built with another key, root, name and version,
 * and checks the core sees the new ones. The third test uses a small subclass to reach AxSettings'
 * protected transport driver serialization and checks that type and raw key survive the round
 * trip.
 */
package com.cydalor.client;

import com.cydalor.torrofen.AxEvents;
import com.cydalor.torrofen.AxSettings;
import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.TorroFen;
import com.cydalor.torrofen.datamodel.ObjectParam;
import com.cydalor.torrofen.datamodel.ObjectTemplate;
import com.cydalor.torrofen.transport.Axtract;
import com.cydalor.torrofen.transport.TransportDriver;
import com.cydalor.torrofen.transport.TransportDriverModel;
import com.cydalor.torrofen.type.LogLevel;
import org.junit.Test;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends CoreFixture {
    private static final String PERIODIC = "Device.ManagementServer.PeriodicInformInterval";
    private static final String WRAPPER = "Device.DeviceInfo.X_CYDALOR-COM_DeviceInfo.";

    /** Reaches the settings' protected transport members. */
    private static class Settings extends AxSettings {
        Settings(Builder<?> builder) {
            super(builder);
        }

        /**
         * Serializes this settings' transport driver and rebuilds it together with the model type,
         * so the copy's type and key can be compared.
         */
        TransportDriver copy() {
            return deserializeTransportDriver(getTransportDriverModel(), serializeTransportDriver());
        }

        /**
         * Rebuilds a driver from only a profile string. The test shows it comes back as TR069,
         * with that string as its raw key.
         */
        static TransportDriver fromProfile(String profile) {
            return deserializeTransportDriver(profile);
        }
    }

    @Test
    public void theBuiltSettingsReachTheCore() throws Exception {
        requests();
        // Name is set twice, and the data model keeps the first value, "first". noBoot followed by
        // withBoot(true) leaves boot on, so a BOOT session is expected.
        AxSettings settings = settings(root).withPeriodic(1234).noBoot().withBoot(true)
                .spv("Device.X_TEST-COM_Spv.Name", "first").spv("Device.X_TEST-COM_Spv.Name", "second")
                .spv("Device.X_TEST-COM_Spv.Count", 7).withLogTag("TAG").withLogLevel(LogLevel.DEBUG).build();
        fen = new TorroFen(settings);
        // The spv and periodic values can already be read after construction, before start() runs
        // any session.
        assertEquals(1234, (int) Datamodel.get(PERIODIC));
        assertEquals("first", Datamodel.get("Device.X_TEST-COM_Spv.Name"));
        assertEquals(7, (int) Datamodel.get("Device.X_TEST-COM_Spv.Count"));
        fen.start();
        assertEquals(asList("Inform: 1 BOOT", "Session ended: OK"), sessions());

        // neither periodic nor boot: no session is due
        start(settings(root).withPeriodic(50).noPeriodic().withBoot().withBoot(false));
        // noPeriodic after withPeriodic(50) stores an interval of 0.
        assertEquals(0, (int) Datamodel.get(PERIODIC));
        // With boot false and an interval of 0, start finds nothing to inform.
        fen.start();
        assertEquals(emptyList(), sessions());

        // The argument-less withPeriodic after noPeriodic restores 600, and the argument-less
        // withBoot after noBoot turns boot back on.
        settings = settings(root).noPeriodic().withPeriodic().noBoot().withBoot().build();
        assertEquals(600, settings.getPeriodic());
        assertTrue(settings.getBoot());
    }

    @Test
    public void builderChangesApplyToExistingSettings() throws Exception {
        AtomicInteger started = new AtomicInteger();
        // Built with "old" values in a separate folder, so each later assertion can tell that the
        // applied builder won.
        AxSettings settings = AxSettings.Builder().withKey("licence-key").atDependencyPath("")
                .atRootPath(tmp.newFolder("old").getAbsolutePath()).withClientName("old").withClientVersion("1")
                .withLogTag("TAG").withPeriodic(300).build();
        // The applied builder empties the key, moves the root to the test root, and changes name
        // and version. noPeriodic followed by withPeriodic(99) leaves 99. It also adds a core
        // event counter and an object template.
        settings.applyBuilderChanges(AxSettings.Builder().withKey("").atRootPath(root.getAbsolutePath())
                .withClientName("new").withClientVersion("2").withLogLevel(LogLevel.ERROR)
                .withEvents(new AxEvents.Builder().withCoreEvents(started::incrementAndGet).build())
                .withDatamodelObjectTemplate(new ObjectTemplate("Device.X_TEST-COM_Apply", "Obj",
                        new ObjectParam[]{new ObjectParam("P", "v")}))
                .noPeriodic().withPeriodic(99).withLogTag("OTHER").noBoot());
        assertEquals("", settings.getKey());
        assertEquals(LogLevel.ERROR, settings.getLogLevel());

        // Constructing the core alone fires the applied core event once and writes cpe.dat under
        // the new root, not under the "old" folder.
        fen = new TorroFen(settings);
        assertEquals(1, started.get());
        assertTrue(new File(root, "cpe.dat").isFile());
        assertEquals("new", Datamodel.get(WRAPPER + "ClientName"));
        assertEquals("2", Datamodel.get(WRAPPER + "ClientVersion"));
        assertEquals(99, (int) Datamodel.get(PERIODIC));
        assertEquals("v", Datamodel.get("Device.X_TEST-COM_Apply.Obj.P"));
    }

    @Test
    public void transportDriversComeBackFromTheirSerializedForm() {
        // No transport driver is set on the builder, so the key alone gives a TR069 driver.
        TransportDriver tr069 = new Settings(AxSettings.Builder().withKey("raw-key")).copy();
        assertEquals(TransportDriverModel.TR069, tr069.getType());
        assertEquals("raw-key", tr069.getRawKey());
        TransportDriver profile = Settings.fromProfile("profile-key");
        assertEquals(TransportDriverModel.TR069, profile.getType());
        assertEquals("profile-key", profile.getRawKey());
        // An Axtract driver built from its own key keeps type AXTRACT and its raw key through
        // serialization.
        TransportDriver axtract = new Settings(AxSettings.Builder()
                .withTransportDriver(Axtract.Builder().build("axtract-key"))).copy();
        assertEquals(TransportDriverModel.AXTRACT, axtract.getType());
        assertEquals("axtract-key", axtract.getRawKey());
    }
}
