/*
 * Collects one request's parameters in four insertion-ordered maps, one for each kind, which
 * Http.Builder reads through the getters. Adding a name again replaces its earlier value.
 */
package com.cydalor.torrofen.transport.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of one request. Body parameters are sent as a JSON object; path parameters fill
 * the {name} placeholders of the collector's path.
 */
public class Parameters {

    /**
     * Values keep their type in the JSON: 21 is written as 21, "21" as "21".
     */
    private final Map<String, Object> body = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> query = new LinkedHashMap<>();
    private final Map<String, String> path = new LinkedHashMap<>();

    public Parameters addBody(String name, Object value) {
        body.put(name, value);
        return this;
    }

    public Parameters addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public Parameters addQuery(String name, String value) {
        query.put(name, value);
        return this;
    }

    public Parameters addPath(String name, String value) {
        path.put(name, value);
        return this;
    }

    /**
     * Returns the live map, not a copy; Http.Builder copies it when it takes it.
     */
    public Map<String, Object> getBodyParameters() {
        return body;
    }

    public Map<String, String> getHeaderParameters() {
        return headers;
    }

    public Map<String, String> getQueryParameters() {
        return query;
    }

    public Map<String, String> getPathParameters() {
        return path;
    }
}
