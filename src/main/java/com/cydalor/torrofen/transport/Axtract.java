/*
 * Transport driver that sends HTTP requests to collectors registered by integer id, against a base
 * URL decrypted from a key string. A Builder gathers the key, collectors, optional basic-auth
 * credentials and async polling settings; build creates the driver with an AsyncResponseFetcher
 * made from those settings. serialize hands back that same Builder so deserialize can rebuild the
 * driver. Every httpCollect overload wraps its optional parameters and listener in Option and
 * funnels into one private method that looks up the collector and builds an Http request on a
 * shared cached thread pool. The key is decrypted lazily and then cached.
 */
package com.cydalor.torrofen.transport;

import com.cydalor.torrofen.transport.http.AsyncResponseFetcher;
import com.cydalor.torrofen.transport.http.Http;
import com.cydalor.torrofen.transport.http.HttpCollector;
import com.cydalor.torrofen.transport.http.OnCompletedListener;
import com.cydalor.torrofen.transport.http.Parameters;
import com.cydalor.torrofen.transport.http.RequestMode;
import com.cydalor.torrofen.utils.Option;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Axtract implements TransportDriver {

    /**
     * The collector map is read from the builder on each call, so collectors registered on it
     * after build are still found.
     */
    private final Builder builder;
    private final AsyncResponseFetcher asyncResponseFetcher;

    private final String rawKey;
    /**
     * Null until the first request or extract call; both paths create and cache it.
     */
    private Key key;
    /**
     * Shared by all requests of this driver; a cached pool creates threads on demand and reuses
     * idle ones.
     */
    private final ExecutorService threadpool = Executors.newCachedThreadPool();

    private Axtract(Builder builder, AsyncResponseFetcher asyncResponseFetcher) {
        this.builder = builder;
        this.rawKey = builder.key;
        this.asyncResponseFetcher = asyncResponseFetcher;
    }

    /**
     * Overloads without givenKey pass null, so the request goes to the cached key's URL.
     */
    public void httpCollect(int id) throws RuntimeException {
        this.httpCollect(null, id, Option.None(), Option.None());
    }

    public void httpCollect(int id, Parameters parameters) throws RuntimeException {
        this.httpCollect(null, id, Option.Some(parameters), Option.None());
    }

    public void httpCollect(int id, Parameters parameters, OnCompletedListener onCompletedListener) throws RuntimeException {
        this.httpCollect(null, id, Option.Some(parameters), Option.Some(onCompletedListener));
    }

    public void httpCollect(int id, OnCompletedListener onCompletedListener) throws RuntimeException {
        this.httpCollect(null, id, Option.None(), Option.Some(onCompletedListener));
    }

    public void httpCollect(String givenKey, int id) throws RuntimeException {
        this.httpCollect(givenKey, id, Option.None(), Option.None());
    }

    public void httpCollect(String givenKey, int id, Parameters parameters) throws RuntimeException {
        this.httpCollect(givenKey, id, Option.Some(parameters), Option.None());
    }

    public void httpCollect(String givenKey, int id, OnCompletedListener onCompletedListener) throws RuntimeException {
        this.httpCollect(givenKey, id, Option.None(), Option.Some(onCompletedListener));
    }

    public void httpCollect(String givenKey, int id, Parameters parameters, OnCompletedListener onCompletedListener) throws RuntimeException {
        this.httpCollect(givenKey, id, Option.Some(parameters), Option.Some(onCompletedListener));
    }

    /**
     * An unknown id throws "endpoint not found" before any key is decrypted.
     */
    private void httpCollect(String givenKey, int id, Option<Parameters> parameters, Option<OnCompletedListener> onCompletedListener) throws RuntimeException {
        final HttpCollector collector = builder.collectors.get(id);
        if (collector == null) {
            throw new RuntimeException("endpoint not found");
        }
        handleCollector(collector, parameters, givenKey, onCompletedListener);
    }

    private void handleCollector(HttpCollector collector, Option<Parameters> parameters, String givenKey, Option<OnCompletedListener> onCompletedListener) {
        final Http.Builder httpBuilder = new Http.Builder();

        // Auth is sent only when both values are non-empty; for example withHttpBasic("user", "")
        // sends no credentials.
        if (!this.builder.username.isEmpty() && !this.builder.password.isEmpty()) {
            httpBuilder.withBasicAuth(this.builder.username, this.builder.password);
        }
        // Parameters supply body, headers, query and path together; without them none of the four
        // is set.
        if (parameters.isSome()) {
            final Parameters httpParams = parameters.unwrap();
            httpBuilder.withBody(httpParams.getBodyParameters());
            httpBuilder.withHeaders(httpParams.getHeaderParameters());
            httpBuilder.withQuery(httpParams.getQueryParameters());
            httpBuilder.withPath(httpParams.getPathParameters());
        }
        if (onCompletedListener.isSome()) {
            httpBuilder.withOnCompletedListener(onCompletedListener.unwrap());
        }

        // Only ASYNC collectors get the fetcher that polls for the response.
        if (collector.getRequestMode() == RequestMode.ASYNC) {
            httpBuilder.withAsyncFetcher(asyncResponseFetcher);
        }

        // The builder's key is decrypted even when givenKey is supplied, so an empty builder key
        // throws here in either case.
        if (key == null) {
            key = new Key(rawKey);
        }

        final String url = this.key.getUrl();
        // A given key is decrypted on every call and overrides the URL for this request only; it
        // is not cached.
        final String override = givenKey != null ? new Key(givenKey).getUrl() : url;

        httpBuilder.build(threadpool, collector, override).request();
    }

    @Override
    public TransportDriverModel getType() {
        return TransportDriverModel.AXTRACT;
    }

    @Override
    public Key extract() {
        if (key == null) {
            key = new Key(rawKey);
        }
        return key;
    }

    @Override
    public String getRawKey() {
        // Reads the builder's current key, which a later build call on the same builder replaces,
        // while rawKey keeps the key from construction.
        return builder.key;
    }

    public String getBaseURL() {
        return extract().getUrl();
    }

    public static Builder Builder() {
        return new Builder();
    }

    /**
     * Returns the live Builder, not a copy, including its collector map.
     */
    @Override
    public Object serialize() {
        return builder;
    }

    public static class Builder implements TransportDriverBuilder, Serializable {

        /**
         * Set only by build, so a builder that was never built has a null key.
         */
        private String key;

        private final HashMap<Integer, HttpCollector> collectors = new HashMap<>();

        private String username = "";
        private String password = "";

        /**
         * These defaults (endpoint, interval 15, 5 attempts) go unchanged into
         * AsyncResponseFetcher unless overridden before build.
         */
        private String asyncEndpoint = "/getResponseByID";
        private int asyncInterval = 15;
        private int maxAsyncAttempts = 5;


        public Builder withAsyncEndpoint(String asyncEndpoint) {
            this.asyncEndpoint = asyncEndpoint;
            return this;
        }

        public Builder withAsyncIntervalCheck(int asyncInterval) {
            this.asyncInterval = asyncInterval;
            return this;
        }

        public Builder withAsyncMaxAttempts(int maxAsyncAttempts) {
            this.maxAsyncAttempts = maxAsyncAttempts;
            return this;
        }

        public Builder withHttpBasic(String username, String password) {
            this.username = username;
            this.password = password;
            return this;
        }

        public Builder registerHttpCollector(HttpCollector httpCollector) {
            // A collector whose id is already registered replaces the earlier one.
            this.collectors.put(httpCollector.getID(), httpCollector);
            return this;
        }

        public Axtract build(String key) {
            this.key = key;

            return new Axtract(this,
                    new AsyncResponseFetcher(this.asyncEndpoint, this.asyncInterval, this.maxAsyncAttempts));
        }

        @Override
        public Axtract deserialize(Object obj) {
            final Builder builder = ((Builder) obj);
            return builder.build(builder.key);
        }
    }
}
