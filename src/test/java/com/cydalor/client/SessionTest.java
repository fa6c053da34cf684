/*
 * Drives session cycles and checks the Inform events each one reports, as read through sessions().
 * The first test walks through a BOOT session, a scheduled VALUE CHANGE, an idle start, and a
 * session canceled from inside a read hook. It ends with shutdown, after which start and run
 * throw. The second test runs before any request set is queued, expects a Retry outcome, and then
 * polls until the retried session informs BOOT again with the manual request. Both read
 * X_CYDALOR-COM_Cycle.State to see how the last session ended.
 */
package com.cydalor.client;

import com.cydalor.torrofen.AxException;
import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.TorroFen;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.ReadHookRequest;
import com.cydalor.torrofen.type.TR69Event;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class SessionTest extends CoreFixture {
    private static final String CYCLE = "Device.DeviceInfo.X_CYDALOR-COM_Cycle.";

    @Test
    public void sessionsInformTheQueuedEventsUntilCanceledOrShutDown() throws Exception {
        // the hook stays registered for later cores: it cancels only when told to
        AtomicBoolean cancel = new AtomicBoolean();
        Datamodel.registerReadHook(new ReadHook() {
            public HookResponse hook(ReadHookRequest request) {
                // getAndSet(false) makes the cancel fire once per set(true). Later reads under the
                // prefix pass through untouched.
                if (cancel.getAndSet(false)) {
                    try {
                        // fen is read when the hook runs, so the cancel reaches whichever core the
                        // test is running at that time.
                        fen.cancel(false);
                    } catch (AxException e) {
                        throw new RuntimeException(e);
                    }
                }
                return new HookResponse.Builder().build();
            }

            public void cleanup() {
            }

            public String name() {
                return "Device.X_TEST-COM_Cancel.";
            }
        });
        requests();
        start(settings(root));
        fen.start();
        assertEquals(asList("Inform: 1 BOOT", "Session ended: OK"), sessions());

        // The run() call and the scheduled VALUE CHANGE show up together in the next Inform, as "4
        // VALUE CHANGE" and "M X_CYDALOR-COM_ManualRequest".
        fen.run();
        TorroFen.scheduleEvent(TR69Event.VALUE_CHANGE);
        fen.start();
        assertEquals(asList("Inform: 4 VALUE CHANGE, M X_CYDALOR-COM_ManualRequest", "Session ended: OK"), sessions());
        // Both events were informed in the OK session, so a start with nothing new queued informs
        // nothing.
        fen.start();
        assertEquals(emptyList(), sessions());

        // The get of this value triggers the hook, which cancels the running session, so the
        // session ends as Canceled instead of OK.
        Datamodel.set("Device.X_TEST-COM_Cancel.Value", 1);
        requests("get Device.X_TEST-COM_Cancel.Value", "get Device.DeviceInfo.SoftwareVersion");
        cancel.set(true);
        fen.run();
        fen.start();
        assertEquals(asList("Inform: M X_CYDALOR-COM_ManualRequest", "Session ended: Canceled"), sessions());
        assertEquals("Canceled", Datamodel.get(CYCLE + "State"));
        // canceled without retry: its event is not informed again
        fen.start();
        assertEquals(emptyList(), sessions());

        // After shutdown, both start and run throw AxException.
        fen.shutdown();
        assertThrows(AxException.class, fen::start);
        assertThrows(AxException.class, fen::run);
    }

    @Test
    public void withoutTheRequestFileTheSessionRetriesKeepingItsEvents() throws Exception {
        // MaxRetryDelay is set low through spv so the retry comes well within the 10-second
        // polling deadline below.
        start(settings(root).spv(CYCLE + "MaxRetryDelay", 1));
        fen.start();
        assertEquals(asList("Inform: 1 BOOT", "Session ended: Retry"), sessions());
        assertEquals("Retry", Datamodel.get(CYCLE + "State"));

        fen.run();
        // Request set queued only after the failed session, so the retried session can end OK.
        requests();
        long deadline = System.currentTimeMillis() + 10000;
        List<String> sessions;
        // Polls every 200 ms for up to 10 s and stops at the first start that reports a session.
        // On timeout, sessions stays empty and the assertion fails.
        do {
            Thread.sleep(200);
            fen.start();
            sessions = sessions();
        } while (sessions.isEmpty() && System.currentTimeMillis() < deadline);
        // The retried Inform keeps BOOT from the failed attempt and adds the manual request from
        // run().
        assertEquals(asList("Inform: 1 BOOT, M X_CYDALOR-COM_ManualRequest", "Session ended: OK"), sessions);
    }
}
