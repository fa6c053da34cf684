package com.cydalor.torrofen.transport.http;

import java.io.Serializable;

/**
 * One endpoint a client registers with Axtract: its id, HTTP method, path (relative to the base
 * URL, may hold {name} placeholders filled from the path parameters) and request mode.
 */
public class HttpCollector implements Serializable {

    private final int id;
    private final String method;
    private final String path;
    private final RequestMode requestMode;

    public HttpCollector(int id, String method, String path, RequestMode requestMode) {
        this.id = id;
        this.method = method;
        this.path = path;
        this.requestMode = requestMode;
    }

    public int getID() {
        return id;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public RequestMode getRequestMode() {
        return requestMode;
    }
}
