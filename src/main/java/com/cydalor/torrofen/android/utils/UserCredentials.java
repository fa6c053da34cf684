package com.cydalor.torrofen.android.utils;

import java.io.Serializable;

/**
 * Login of the XMPP connection used for connection requests. It travels to XMPPNotificationService
 * as an Intent extra, so it is Serializable. The keep-alive is in milliseconds.
 */
public class UserCredentials implements Serializable {
    private final String domain;
    private final String resource;
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final long keepAlive;

    public UserCredentials(String domain, String resource, String host, int port, String username,
                           String password, long keepAlive) {
        this.domain = domain;
        this.resource = resource;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.keepAlive = keepAlive;
    }

    public String getDomain() {
        return domain;
    }

    public String getResource() {
        return resource;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * @return the interval between pings of the server, in milliseconds
     */
    public long getKeepAlive() {
        return keepAlive;
    }
}
