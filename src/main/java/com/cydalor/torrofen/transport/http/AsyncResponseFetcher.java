package com.cydalor.torrofen.transport.http;

import java.io.IOException;
import java.util.Map;

/**
 * Fetches the real answer of an ASYNC collector by polling. The protocol:
 * <ul>
 * <li>the collector's first answer, when its status is 2xx, holds the request id as its body
 * (surrounding whitespace dropped); any other first answer is passed on as is, with no polling;</li>
 * <li>then, at most maxAttempts times, it waits intervalSeconds and sends
 * {@code GET baseUrl + endpoint + "?id=" + id} (id URL-encoded) with the first request's headers
 * and basic auth;</li>
 * <li>200: ready, that response is the answer; 202 or 204: not ready yet, poll again; any other
 * status ends polling and that response is passed on as the answer;</li>
 * <li>still not ready after the last attempt (or an empty id): the listener's onFailure gets an
 * IOException.</li>
 * </ul>
 */
public class AsyncResponseFetcher {

    private final String endpoint;
    private final int intervalSeconds;
    private final int maxAttempts;

    public AsyncResponseFetcher(String endpoint, int intervalSeconds, int maxAttempts) {
        this.endpoint = endpoint;
        this.intervalSeconds = intervalSeconds;
        this.maxAttempts = maxAttempts;
    }

    /**
     * Polls for the answer of id; blocks the calling (pool) thread while waiting.
     */
    Http.Response fetch(String baseUrl, String id, Map<String, String> headers) throws IOException, InterruptedException {
        if (id.isEmpty()) {
            throw new IOException("async answer holds no id");
        }
        final String url = baseUrl + endpoint + "?id=" + Http.encode(id);
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            Thread.sleep(intervalSeconds * 1000L);
            final Http.Response response = Http.send("GET", url, headers, null);
            if (response.status != 202 && response.status != 204) {
                return response;
            }
        }
        throw new IOException("no answer for id " + id + " after " + maxAttempts + " attempts");
    }
}
