/*
 * Runs the Android agent under Robolectric through the Agent helper. It checks start, licence
 * refusal, close and restart, choice of CPE ID, settings kept in the settings file, and refusal of
 * a block-listed model. Agent.close runs after every test, so each test begins with no agent
 * running. isInitialized must follow each start's outcome. Several tests read files that the agent
 * writes into the app's files directory, cpe.dat and the settings file, and later read back.
 */
package com.cydalor.torrofen.android;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import com.cydalor.torrofen.AxException;
import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.cpe.CPE;
import com.cydalor.torrofen.android.settings.CPEID;
import com.cydalor.torrofen.android.utils.Constants;
import com.cydalor.torrofen.android.utils.SDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TorroFenTest {

    /**
     * Minimal service to hand to restart. onBind returns null because no test binds it.
     */
    static class RestartService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @After
    public void close() {
        Agent.close();
    }

    @Test
    public void startsTheAgentBehindTheLicenceCheck() throws Exception {
        // Grants READ_PHONE_STATE before starting. Agent.start returns only once the BOOT session
        // has ended.
        Agent.start(Manifest.permission.READ_PHONE_STATE);
        Context context = Agent.context();

        assertTrue(TorroFen.isInitialized());
        // The JNI layer holds the same Context object the agent was started with.
        assertSame(context, com.cydalor.torrofen.android.jni.JNI.get_context());
        assertTrue(new File(context.getFilesDir(), Constants.CPE_DAT_FILENAME).exists());
        assertTrue(new File(context.getFilesDir(), Constants.SETTINGS_FILENAME).exists());
        // Loading cpe.dat back gives the same ID and source that are published as environment
        // values.
        CPE cpe = CPE.loadCPE(context);
        assertEquals(cpe.getID(), com.cydalor.torrofen.TorroFen.getEnv(Constants.ENV_ANDROID_CPEID));
        assertEquals(cpe.getSource(), com.cydalor.torrofen.TorroFen.getEnv(Constants.ENV_CPEID_TYPE));
        // The Android agent runs with the isp flavor.
        assertEquals("isp", Datamodel.get("Device.DeviceInfo.X_CYDALOR-COM_DeviceInfo.ReleaseFlavor"));
        // the BOOT session ran on the session thread
        assertEquals("OK", Datamodel.get("Device.DeviceInfo.X_CYDALOR-COM_Cycle.State"));
    }

    @Test
    public void refusesTheKeyItCannotVerify() throws Exception {
        Context context = Agent.context();
        try {
            // This key must fail the licence check with a RuntimeException mentioning "licence",
            // leaving the agent uninitialized.
            TorroFen.start(context, AxSettings.Builder().withKey("YOUR_TORROFEN_KEY").build(context));
            fail("the licence check let a key through");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("licence"));
        }
        assertFalse(TorroFen.isInitialized());
    }

    @Test
    public void closeStopsAndRestartStartsFromTheKeptSettings() throws Exception {
        Agent.start();
        TorroFen.close();
        assertFalse(TorroFen.isInitialized());
        // After close, core_execute returns a negative value.
        assertTrue(com.cydalor.torrofen.jni.JNI.core_execute(false) < 0);

        Service service = Robolectric.setupService(RestartService.class);
        // Restart rebuilds from the settings file written at the earlier start. Client version
        // "1.0" read back afterwards shows the file was kept.
        TorroFen.restart(service, AxSettings.restore(Agent.context()));
        assertTrue(TorroFen.isInitialized());
        assertEquals("1.0", AxSettings.restore(Agent.context()).getClientVersion());
    }

    @Test
    public void keepsTheCpeIdAndFallsBackWithoutAnImei() {
        Context context = Agent.context();
        // ANDROID_ID is set, so a CPE asked for IMEI falls back to it, with source ANDROID_ID.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        CPE first = new CPE(context, CPEID.IMEI);
        assertEquals("a1b2c3", first.getID());
        assertEquals("ANDROID_ID", first.getSource());
        // asked again for the source it fell back to, the kept ID stays
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "d4e5f6");
        // The source saved in cpe.dat is passed back as the CPEID. The ID stays a1b2c3 even though
        // ANDROID_ID is now d4e5f6.
        assertEquals("a1b2c3", new CPE(context, CPEID.valueOf(CPE.loadCPE(context).getSource())).getID());
        // no ID kept, no ANDROID_ID and no READ_PHONE_STATE for the serial: a UUID
        assertTrue(new File(context.getFilesDir(), Constants.CPE_DAT_FILENAME).delete());
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // Permissions are reloaded so the denial applies to the next CPE.
        SDK.loadPermissions(context);
        CPE uuid = new CPE(context, CPEID.IMEI);
        assertEquals("UUID", uuid.getSource());
        assertNotEquals("a1b2c3", uuid.getID());
    }

    @Test
    public void keepsTheSettingsInSettingsJson() throws Exception {
        Context context = Agent.context();
        // build(context) writes the settings. updatePeriodicInterval then changes only the
        // interval, from 120 to 30, while boot, name and key keep their built values.
        AxSettings.Builder().withKey("").withPeriodic(120).noBoot().spv("Device.X.P", "v")
                .withClientName("name").build(context);
        AxSettings.updatePeriodicInterval(context, 30);
        AxSettings restored = AxSettings.restore(context);
        assertEquals(30, restored.getPeriodic());
        assertFalse(restored.getBoot());
        assertEquals("name", restored.getClientName());
        assertEquals("", restored.getKey());
    }

    @Test
    public void refusesABlockListedModel() throws Exception {
        // The model is set to one the agent refuses, and start must throw AxException naming the
        // model.
        ShadowBuild.setModel("Moto G(8)");
        Context context = Agent.context();
        try {
            TorroFen.start(context, AxSettings.Builder().withKey("").build(context));
            fail("a block-listed model started");
        } catch (AxException e) {
            assertTrue(e.getMessage().contains("Moto G(8)"));
        }
        assertFalse(TorroFen.isInitialized());
    }
}
