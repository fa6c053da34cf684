/*
 * Tests the HTTP transport as a client uses it. The first test builds an Axtract with a key that
 * is not a licence key and checks which RuntimeException each httpCollect call raises, and that
 * the listener is never called. The second starts a local HttpServer that records each request and
 * answers by path. It sends one SYNC and two ASYNC requests through Http.Builder, awaits each
 * outcome in turn, and compares the recorded requests with the expected list, so URL encoding,
 * headers, auth, JSON body and polling are all checked together.
 */
package com.cydalor.client;

import com.cydalor.torrofen.transport.Axtract;
import com.cydalor.torrofen.transport.http.AsyncResponseFetcher;
import com.cydalor.torrofen.transport.http.Http;
import com.cydalor.torrofen.transport.http.HttpCollector;
import com.cydalor.torrofen.transport.http.OnCompletedListener;
import com.cydalor.torrofen.transport.http.Parameters;
import com.cydalor.torrofen.transport.http.RequestMode;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class AxtractTest {
    private static final String AUTH = "Basic dXNlcjpwYXNz"; // user:pass

    /** The outcome a request hands to its listener. */
    private static class Outcome extends CompletableFuture<String> implements OnCompletedListener {
        public void onCompleted(int status, String body) {
            complete(status + " " + body);
        }

        public void onFailure(Exception e) {
            complete("failure " + e.getClass().getSimpleName());
        }

        String await() throws Exception {
            // Fails the test with a TimeoutException if the listener is not called within 10
            // seconds.
            return get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void collectingIsRefusedWhileTheKeyIs() {
        HttpCollector collector = new HttpCollector(1, "GET", "/data", RequestMode.SYNC);
        Axtract axtract = Axtract.Builder().withHttpBasic("user", "pass").registerHttpCollector(collector)
                .build("not-a-licence-key");
        Outcome outcome = new Outcome();
        // The refusal is thrown by httpCollect itself rather than passed to the listener.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> axtract.httpCollect(1, new Parameters().addQuery("a", "b"), outcome));
        assertTrue(e.getMessage(), e.getMessage().contains("licence"));
        // An id with no registered collector is refused with its own message.
        assertEquals("endpoint not found", assertThrows(RuntimeException.class, () -> axtract.httpCollect(2)).getMessage());
        assertEquals("key is empty", assertThrows(RuntimeException.class,
                () -> Axtract.Builder().registerHttpCollector(collector).build("").httpCollect(1)).getMessage());
        // None of the refused calls reached the listener.
        assertFalse(outcome.isDone());
    }

    @Test
    public void requestsReachTheCollectorAndTheirAnswersTheListener() throws Exception {
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system pick a free port, which is read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            // An absent header or query is recorded as "null".
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + " " + query + " "
                    + exchange.getRequestHeaders().getFirst("X-Trace") + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            int status = 200;
            String answer;
            // getPath is decoded, so the request sent as "/devices/dev%201/data" matches "dev 1".
            switch (exchange.getRequestURI().getPath()) {
                case "/devices/dev 1/data":
                    status = 201;
                    answer = "stored";
                    break;
                case "/jobs":
                    // The whitespace around the id checks that it is trimmed before polling.
                    answer = " job-7\n";
                    break;
                case "/slow-jobs":
                    answer = "job-8";
                    break;
                default: // the async endpoint: job-7 is ready at the second poll, job-8 never
                    // seen already holds the current request, so the first poll for job-7 counts 1
                    // and gets 202, and the second counts 2 and gets 200; job-8 always gets 202.
                    boolean ready = query.equals("id=job-7") && seen.stream().filter(s -> s.contains("id=job-7")).count() > 1;
                    status = ready ? 200 : 202;
                    answer = ready ? "done" : "";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, as for the empty 202 answers.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        ExecutorService pool = Executors.newCachedThreadPool();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The spaces in "dev 1" and "a b" check that both become %20, and the number 21 checks
            // that it stays a number in the JSON.
            Parameters parameters = new Parameters().addPath("device", "dev 1").addQuery("from", "a b")
                    .addHeader("X-Trace", "t1").addBody("temp", 21);
            Outcome sync = new Outcome();
            new Http.Builder().withBasicAuth("user", "pass").withPath(parameters.getPathParameters())
                    .withQuery(parameters.getQueryParameters()).withHeaders(parameters.getHeaderParameters())
                    .withBody(parameters.getBodyParameters()).withOnCompletedListener(sync)
                    .build(pool, new HttpCollector(1, "post", "/devices/{device}/data", RequestMode.SYNC), base)
                    .request();
            assertEquals("201 stored", sync.await());

            // An interval of 0 makes the polls immediate; with 3 attempts job-7 is found at the
            // second, while job-8 runs out after the third.
            AsyncResponseFetcher fetcher = new AsyncResponseFetcher("/getResponseByID", 0, 3);
            Outcome async = new Outcome();
            new Http.Builder().withBasicAuth("user", "pass").withHeaders(new Parameters().addHeader("X-Trace", "t2")
                    .getHeaderParameters()).withOnCompletedListener(async).withAsyncFetcher(fetcher)
                    .build(pool, new HttpCollector(2, "GET", "/jobs", RequestMode.ASYNC), base).request();
            assertEquals("200 done", async.await());

            Outcome never = new Outcome();
            // No auth, headers or query here, so this request and its polls record null for them.
            new Http.Builder().withOnCompletedListener(never).withAsyncFetcher(fetcher)
                    .build(pool, new HttpCollector(3, "GET", "/slow-jobs", RequestMode.ASYNC), base).request();
            assertEquals("failure IOException", never.await());

            // Each request is awaited before the next is sent, so the order is fixed: each ASYNC
            // request is followed by its polls, which carry the first request's headers and auth
            // but no body.
            assertEquals(asList("POST /devices/dev%201/data from=a%20b t1 " + AUTH + " {\"temp\":21}",
                    "GET /jobs null t2 " + AUTH + " ",
                    "GET /getResponseByID id=job-7 t2 " + AUTH + " ",
                    "GET /getResponseByID id=job-7 t2 " + AUTH + " ",
                    "GET /slow-jobs null null null ",
                    "GET /getResponseByID id=job-8 null null ",
                    "GET /getResponseByID id=job-8 null null ",
                    "GET /getResponseByID id=job-8 null null "), seen);
        } finally {
            // shutdownNow also interrupts any poll that is still sleeping.
            pool.shutdownNow();
            server.stop(0);
        }
    }
}
