/*
 * Serves a 200000-byte file from a local HTTP server on a free port and has the ACS request a
 * TR-143 download diagnostic against it. The client's TR143Events must first see begin with empty
 * results. It must then see completed, with results whose state is Completed and whose received
 * byte count matches the file. The server is stopped in finally whatever the outcome.
 */
package com.cydalor.client;

import com.cydalor.torrofen.AxEvents;
import com.cydalor.torrofen.events.TR143Events;
import com.cydalor.torrofen.tr143.TR143Diagnostic;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

public class Tr143Test extends CoreFixture {
    private static final String DOWNLOAD = "Device.IP.Diagnostics.DownloadDiagnostics.";

    @Test
    public void aDownloadDiagnosticReportsToTheClientsEvents() throws Exception {
        byte[] file = new byte[200000];
        // Port 0 lets the system pick a free port, which getAddress().getPort() reads back to
        // build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", exchange -> {
            // The length is given up front, so the response carries exactly the file's 200000
            // bytes.
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(file);
            }
        });
        server.start();
        try {
            List<String> calls = new ArrayList<>();
            List<Properties> results = new ArrayList<>();
            TR143Events events = new TR143Events() {
                public void onBegin(TR143Diagnostic tr143) {
                    calls.add("begin " + tr143.getObjectPath() + tr143.getResults());
                }

                public void onCompleted(TR143Diagnostic tr143) {
                    calls.add("completed " + tr143.getObjectPath());
                    results.add(tr143.getResults());
                }
            };
            // One set request carries both parameters: the URL first, then
            // DiagnosticsState=Requested.
            requests("set " + DOWNLOAD + "DownloadURL=http://127.0.0.1:" + server.getAddress().getPort()
                    + "/file.bin " + DOWNLOAD + "DiagnosticsState=Requested");
            // Boot is off, so the session that delivers the set request is the one that run()
            // triggers before start().
            start(settings(root).noBoot().withEvents(new AxEvents.Builder().withTR143Events(events).build()));
            fen.run();
            fen.start();

            // begin sees empty results ({}), since nothing has been measured yet.
            assertEquals(asList("begin " + DOWNLOAD + "{}", "completed " + DOWNLOAD), calls);
            Properties measured = results.get(0);
            assertEquals("Completed", measured.getProperty("DiagnosticsState"));
            // TestBytesReceived equal to the file length, 200000, shows the whole body was
            // received.
            assertEquals(String.valueOf(file.length), measured.getProperty("TestBytesReceived"));
        } finally {
            server.stop(0);
        }
    }
}
