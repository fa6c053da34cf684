/*
 * Registers a read hook and a write hook under two test prefixes, plays four ACS requests, and
 * checks both the printed responses and the order of hook calls. The read hook fills Temperature
 * before the get is answered. The write hook refuses the value "bad" with fault 9007 and accepts
 * anything else. Each write reaches the hook first with stillChecking true, and only an accepted
 * value gets a second call with false, after which the stored value changes. cleanupHooks must
 * then call each hook's cleanup once.
 */
package com.cydalor.client;

import com.cydalor.torrofen.AxException;
import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.ReadHookRequest;
import com.cydalor.torrofen.datamodel.WriteHook;
import com.cydalor.torrofen.datamodel.WriteHookRequest;
import com.cydalor.torrofen.type.CWMPResultCode;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

public class HooksTest extends CoreFixture {
    private static final String READ = "Device.X_TEST-COM_Read.";
    private static final String WRITE = "Device.X_TEST-COM_Write.";

    @Test
    public void clientHooksAnswerTheAcs() throws Exception {
        // Each hook call is recorded as text, so the final list checks both the arguments and the
        // order of calls.
        List<String> calls = new ArrayList<>();
        // Read cleanup adds 1 and write cleanup adds 10, so a total of 11 means each ran exactly
        // once. A total of 2, 20 or 21 would show a repeat.
        AtomicInteger cleanups = new AtomicInteger();
        Datamodel.registerReadHook(new ReadHook() {
            public HookResponse hook(ReadHookRequest request) {
                // As the expected list shows, the path arrives without its trailing dot and the
                // parameter name arrives separately.
                calls.add("read " + request.getPath() + " " + request.getName());
                try {
                    // The value is set inside the hook, so the get that triggered it answers 21
                    // even though nothing set the value beforehand.
                    Datamodel.set(READ + "Temperature", 21);
                } catch (AxException e) {
                    throw new RuntimeException(e);
                }
                return new HookResponse.Builder().build();
            }

            public void cleanup() {
                cleanups.incrementAndGet();
            }

            public String name() {
                return READ;
            }
        });
        Datamodel.registerWriteHook(new WriteHook() {
            public HookResponse hook(WriteHookRequest request) {
                calls.add("write " + request.getPath() + " " + request.getName() + "=" + request.getValue()
                        + " " + request.getStillChecking());
                // Refusing during the checking call keeps the stored value at "initial", which the
                // third request then reads.
                if (request.getValue().equals("bad")) {
                    return new HookResponse.Builder().withResultCode(CWMPResultCode.INVALID_PARAMETER_VALUE)
                            .withDescription("bad mode").build();
                }
                return new HookResponse.Builder().build();
            }

            public void cleanup() {
                cleanups.addAndGet(10);
            }

            public String name() {
                return WRITE;
            }
        });
        // Requests run in this order: a refused set sits between two reads, so the get of Mode can
        // show that the refusal left nothing behind.
        requests("get " + READ + "Temperature",
                "set " + WRITE + "Mode=bad",
                "get " + WRITE + "Mode",
                "set " + WRITE + "Mode=good");
        start(settings(root));
        // Set after the core is built but before the session runs, so the get of Mode has a known
        // value once "bad" is refused.
        Datamodel.set(WRITE + "Mode", "initial");
        fen.start();

        // A refused set prints fault 9007 with the hook's description, and an accepted set prints
        // status 0. A blank line closes each block.
        assertEquals("> get " + READ + "Temperature\n" + READ + "Temperature=21\n\n"
                + "> set " + WRITE + "Mode=bad\nfault 9007 bad mode\n\n"
                + "> get " + WRITE + "Mode\n" + WRITE + "Mode=initial\n\n"
                + "> set " + WRITE + "Mode=good\nstatus 0\n\n", responses());
        // "bad" gets only the checking call (true) because it fails there. "good" gets true and
        // then false, and only after both is Mode stored as good.
        assertEquals(asList("read Device.X_TEST-COM_Read Temperature",
                "write Device.X_TEST-COM_Write Mode=bad true",
                "write Device.X_TEST-COM_Write Mode=good true",
                "write Device.X_TEST-COM_Write Mode=good false"), calls);
        assertEquals("good", Datamodel.get(WRITE + "Mode"));

        fen.cleanupHooks();
        assertEquals(11, cleanups.get());
    }
}
