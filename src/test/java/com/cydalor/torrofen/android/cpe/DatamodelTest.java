/*
 * Exercises the agent's own Datamodel facade on a started Agent. It checks that updateDatamodel
 * leaves the provisioning code unset while the stored token reaches an ACS get. It checks how
 * lastCycleState, getNextEvent and getNextCycleDelay report a canceled session and one that could
 * not reach the ACS. It also checks that purge deletes an old cwmp/db.xml. The cancellation comes
 * from a read hook registered on the library's separate Datamodel class, and each test ends with
 * Agent.close.
 */
package com.cydalor.torrofen.android.cpe;

import com.cydalor.torrofen.android.Agent;
import com.cydalor.torrofen.android.TorroFen;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.ReadHookRequest;
import com.cydalor.torrofen.jni.JNI;
import com.cydalor.torrofen.type.CWMPResultCode;
import com.cydalor.torrofen.type.TR69Event;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatamodelTest {
    private static final String TOKEN = "Device.DeviceInfo.X_CYDALOR-COM_DeviceInfo.Token";
    private static final String CODE = "Device.DeviceInfo.ProvisioningCode";
    /**
     * Static so the cancelling hook is registered only once, however many times the test runs in
     * this JVM.
     */
    private static boolean hookRegistered;

    @After
    public void close() {
        Agent.close();
    }

    @Test
    public void writesOnlyTheChangedValues() throws Exception {
        Agent.start();
        Datamodel.Values values = Datamodel.values();
        values.store(TOKEN, "t1");
        Map<String, Object> data = new HashMap<>(values.data());
        data.put(CODE, "unchanged");
        Datamodel.updateDatamodel(Datamodel.fromData(data));
        // The provisioning code put into the copied data is still unset after the update, while
        // the stored token does reach the ACS answer below.
        assertNull(Datamodel.get(CODE));
        String answers = Agent.acs("get " + TOKEN);
        assertTrue(answers, answers.contains(TOKEN + "=t1"));
    }

    /**
     * Polls the Cycle.State parameter every 20 ms until it equals the given text, failing after 20
     * s.
     */
    private static void awaitState(String state) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!state.equals(Datamodel.get("Device.DeviceInfo.X_CYDALOR-COM_Cycle.State"))) {
            assertTrue("no session ended " + state, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void tellsHowTheLastCycleEnded() throws Exception {
        if (!hookRegistered) {
            // an app's hook that cancels the session that reads its parameter
            com.cydalor.torrofen.Datamodel.registerReadHook(new ReadHook() {
                @Override
                public HookResponse hook(ReadHookRequest request) {
                    // Cancels the session that is reading the hooked parameter, yet still answers
                    // success, so the end state comes from the cancellation and not from a fault.
                    JNI.cancel_current_event(false);
                    return new HookResponse.Builder().withResultCode(CWMPResultCode.SUCCESS).build();
                }

                @Override
                public void cleanup() {
                }

                @Override
                public String name() {
                    // The hook covers every parameter under this prefix.
                    return "Device.X_TEST-COM_Cancel.";
                }
            });
            hookRegistered = true;
        }
        Agent.start();
        // the BOOT session ended OK
        assertEquals(Datamodel.CycleState.CYCLE_STATE_OK, Datamodel.lastCycleState());
        File requests = new File(Agent.core(), "acs-requests.txt");
        // Queues an ACS get of the hooked object, so the next session reads it and is cancelled.
        Files.write(requests.toPath(), "get Device.X_TEST-COM_Cancel.\n".getBytes(StandardCharsets.UTF_8));
        TorroFen.scheduleEvent(TR69Event.CONNECTION_REQUEST);
        awaitState("Canceled");
        assertEquals(Datamodel.CycleState.CYCLE_STATE_CANCELED, Datamodel.lastCycleState());

        // the ACS cannot be reached: the event stays for the retry, 5 s later
        assertTrue(requests.delete());
        TorroFen.scheduleEvent(TR69Event.VALUE_CHANGE);
        awaitState("Retry");
        assertEquals(Datamodel.CycleState.CYCLE_STATE_RETRY, Datamodel.lastCycleState());
        assertEquals(TR69Event.VALUE_CHANGE, Datamodel.getNextEvent());
        assertEquals(5, Datamodel.getNextCycleDelay());
    }

    @Test
    public void purgesTheOldDatabase() throws Exception {
        // Created without Agent.start, only under the context's files directory.
        File db = new File(Agent.context().getFilesDir(), "cwmp/db.xml");
        db.getParentFile().mkdirs();
        assertTrue(db.createNewFile());
        Datamodel.purge(Agent.context().getFilesDir().getPath());
        assertFalse(db.exists());
    }
}
