/*
 * Builds and runs one HTTP request to a collector. Http.Builder turns auth, headers, query, path
 * and body parameters, with the collector's method and path, into a fixed URL, header map and
 * optional JSON body. request() then runs send on the given pool and hands the status and body, or
 * the exception, to the listener. For an ASYNC collector with a fetcher, a 2xx first answer is
 * taken as an id, and AsyncResponseFetcher polls from baseUrl with the same headers, reusing send.
 * Nothing is sent until request() is called, and each call sends again.
 */
package com.cydalor.torrofen.transport.http;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * One HTTP request to a collector, built by {@link Builder} and run on a thread pool by
 * {@link #request()}; the answer (or the failure) goes to the OnCompletedListener, if any.
 */
public class Http {

    /**
     * A status and a body, as read from the server.
     */
    static final class Response {
        /**
         * The status as getResponseCode returns it, e.g. 201 or 404.
         */
        final int status;
        /**
         * Decoded as UTF-8; empty when the connection gave no stream to read.
         */
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * The listener is called on one of its threads, and for ASYNC collectors the polling blocks
     * that same thread.
     */
    private final ExecutorService threadpool;
    private final HttpCollector collector;
    private final String method;
    /**
     * Kept apart from url because the poll URL is baseUrl plus the fetcher's endpoint, without the
     * collector's path or query.
     */
    private final String baseUrl;
    private final String url;
    /**
     * Already holds the Authorization header when basic auth was set; every poll reuses it
     * unchanged.
     */
    private final Map<String, String> headers;
    private final String body;
    private final OnCompletedListener onCompletedListener;
    /**
     * When null, even an ASYNC collector's first answer is passed on as is.
     */
    private final AsyncResponseFetcher asyncFetcher;

    private Http(ExecutorService threadpool, HttpCollector collector, String method, String baseUrl, String url,
                 Map<String, String> headers, String body, OnCompletedListener onCompletedListener, AsyncResponseFetcher asyncFetcher) {
        this.threadpool = threadpool;
        this.collector = collector;
        this.method = method;
        this.baseUrl = baseUrl;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.onCompletedListener = onCompletedListener;
        this.asyncFetcher = asyncFetcher;
    }

    /**
     * Submits the request on the pool and returns at once. An ASYNC collector with a fetcher has
     * its answer polled (see {@link AsyncResponseFetcher}) on the same pool thread.
     */
    public void request() {
        // The lambda catches everything that send and fetch throw, so each exception reaches
        // onFailure rather than the pool.
        threadpool.execute(() -> {
            final Response response;
            try {
                Response first = send(method, url, headers, body);
                // Only a 2xx first answer is polled; e.g. a 401 from an ASYNC collector goes
                // straight to onCompleted.
                if (collector.getRequestMode() == RequestMode.ASYNC && asyncFetcher != null
                        && first.status >= 200 && first.status < 300) {
                    // The body is trimmed, so an answer of " job-7\n" polls for id job-7; an empty
                    // body makes fetch throw IOException.
                    first = asyncFetcher.fetch(baseUrl, first.body.trim(), headers);
                }
                response = first;
            } catch (Exception e) {
                // Sleeping in fetch can be interrupted, e.g. by shutdownNow on the pool; the flag
                // is set again so the pool thread still sees it.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                if (onCompletedListener != null) {
                    onCompletedListener.onFailure(e);
                }
                // Returning here keeps onCompleted from also being called after a failure.
                return;
            }
            if (onCompletedListener != null) {
                onCompletedListener.onCompleted(response.status, response.body);
            }
        });
    }

    /**
     * Sends one request and reads its answer; body (JSON) is sent only when not null.
     */
    static Response send(String method, String url, Map<String, String> headers, String body) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            if (body != null) {
                // Set before the caller's headers, so a caller header named Content-Type replaces
                // it.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                // Output is enabled only when there is a body, so a GET opens no request stream.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            final int status = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream for 4xx and 5xx, so those answers are
            // read from the error stream and a 404 still reaches the listener as a status and
            // body.
            final InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new Response(status, read(in));
        } finally {
            // Also runs when writing or reading fails, so the connection is released before the
            // exception leaves send.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null, e.g. when the server sent no body; that reads as "".
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Bytes are collected first and decoded once, so a multi-byte character split across
            // two 4096-byte reads still decodes correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * URL-encodes a path segment or query value (a space becomes %20).
     */
    static String encode(String value) {
        try {
            // URLEncoder writes a space as "+", and a literal "+" in the value is already "%2B" by
            // then, so the replace only turns spaces into "%20"; e.g. "dev 1" becomes "dev%201".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Every map starts empty, so a part that is never set adds nothing to the URL, headers or
     * body.
     */
    public static class Builder {

        private String authorization;
        private Map<String, Object> body = new LinkedHashMap<>();
        private Map<String, String> headers = new LinkedHashMap<>();
        private Map<String, String> query = new LinkedHashMap<>();
        private Map<String, String> path = new LinkedHashMap<>();
        private OnCompletedListener onCompletedListener;
        private AsyncResponseFetcher asyncFetcher;

        /**
         * Encodes "username:password" as UTF-8 Base64; e.g. user and pass give "Basic
         * dXNlcjpwYXNz". The header is added only in build.
         */
        public Builder withBasicAuth(String username, String password) {
            final String credentials = username + ":" + password;
            this.authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
            return this;
        }

        /**
         * Sent as a JSON object when not empty; a GET sends no body.
         */
        public Builder withBody(Map<String, Object> body) {
            // Copies the map, so later changes to the caller's map, e.g. a Parameters object, do
            // not reach this request.
            this.body = new LinkedHashMap<>(body);
            return this;
        }

        public Builder withHeaders(Map<String, String> headers) {
            // Replaces any earlier headers rather than merging with them.
            this.headers = new LinkedHashMap<>(headers);
            return this;
        }

        public Builder withQuery(Map<String, String> query) {
            this.query = new LinkedHashMap<>(query);
            return this;
        }

        /**
         * Each entry fills the {name} placeholder of the collector's path.
         */
        public Builder withPath(Map<String, String> path) {
            this.path = new LinkedHashMap<>(path);
            return this;
        }

        public Builder withOnCompletedListener(OnCompletedListener onCompletedListener) {
            this.onCompletedListener = onCompletedListener;
            return this;
        }

        public Builder withAsyncFetcher(AsyncResponseFetcher asyncFetcher) {
            this.asyncFetcher = asyncFetcher;
            return this;
        }

        /**
         * The request goes to baseUrl + the collector's path (placeholders filled) + the query.
         */
        public Http build(ExecutorService threadpool, HttpCollector collector, String baseUrl) {
            String collectorPath = collector.getPath();
            for (Map.Entry<String, String> entry : path.entrySet()) {
                // Each value is URL-encoded and replaces every "{key}" in the path; e.g. device
                // "dev 1" turns "/devices/{device}/data" into "/devices/dev%201/data". A
                // placeholder with no entry stays in the URL as written.
                collectorPath = collectorPath.replace("{" + entry.getKey() + "}", encode(entry.getValue()));
            }
            final StringBuilder url = new StringBuilder(baseUrl).append(collectorPath);
            // The first query entry is joined with '?' and the rest with '&'; e.g. from = "a b"
            // gives "?from=a%20b". Both keys and values are encoded.
            char separator = '?';
            for (Map.Entry<String, String> entry : query.entrySet()) {
                url.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
                separator = '&';
            }

            final Map<String, String> requestHeaders = new LinkedHashMap<>(headers);
            if (authorization != null) {
                // Put after the copied headers, so it replaces a caller header with exactly this
                // name.
                requestHeaders.put("Authorization", authorization);
            }
            // Upper-cased so that a collector method of "post" is sent as POST and compared as
            // "GET" below.
            final String method = collector.getMethod().toUpperCase(Locale.ROOT);
            // Gson writes the LinkedHashMap in insertion order, e.g. {"temp":21}; an empty body or
            // a GET gives null, so no body is sent.
            final String json = body.isEmpty() || method.equals("GET") ? null : new Gson().toJson(body);

            // The URL and headers are fixed here, so later Builder calls do not change the
            // returned Http.
            return new Http(threadpool, collector, method, baseUrl, url.toString(), requestHeaders, json, onCompletedListener, asyncFetcher);
        }
    }
}
