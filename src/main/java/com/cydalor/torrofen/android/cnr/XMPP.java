/*
 * Wraps one Smack TCP connection built from UserCredentials and keeps a single process-wide
 * instance in a static field. The two-argument getInstance creates it, later code reaches it
 * through getInstance(), and release clears the field so a new instance can be made. connect must
 * come before login, because login runs over the open connection. Both methods log failures
 * instead of throwing, so callers rely on isConnected and isAuthenticated. Connection events are
 * only logged, and CNR stanzas are forwarded to the XMPPListener.
 */
package com.cydalor.torrofen.android.cnr;

import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.UserCredentials;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingManager;
import org.jxmpp.stringprep.XmppStringprepException;

class XMPP implements ConnectionListener, StanzaListener {
    private UserCredentials credentials;
    private XMPPTCPConnection connection;
    private static XMPP instance = null;
    private XMPPListener xmppListener;

    private XMPP(final UserCredentials credentials, XMPPListener listener) {
        this.credentials = credentials;
        this.xmppListener = listener;

        XMPPTCPConnectionConfiguration.Builder configBuilder = XMPPTCPConnectionConfiguration.builder();

        // If the domain or resource fails stringprep, the error is only logged and construction
        // continues without them.
        try {
            configBuilder
                    .setXmppDomain(credentials.getDomain())
                    .setResource(credentials.getResource());

        } catch (XmppStringprepException e) {
            Log.e("com.cydalor.torrofen", "XMPP", e);
        }

        // SecurityMode.required makes the connection fail unless TLS is negotiated.
        configBuilder
                .setHost(credentials.getHost())
                .setPort(credentials.getPort())
                .setUsernameAndPassword(credentials.getUsername(), credentials.getPassword())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required);

        connection = new XMPPTCPConnection(configBuilder.build());
        // Synchronous requests, such as the ping in the service loop, give up after 3000 ms
        // instead of blocking longer.
        connection.setReplyTimeout(3000);
        connection.addConnectionListener(this);
        // The IQ filter means processStanza only receives IQ stanzas, and it then picks out the
        // CNR ones.
        connection.addStanzaInterceptor(this, StanzaTypeFilter.IQ);
        connection.registerIQRequestHandler(new CNRHandler());
        // Smack reconnects by itself after a connection closes on error, while the service also
        // reconnects by hand when a ping fails.
        ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
    }

    /**
     * Throws while an earlier instance is still held. Each service run therefore needs release()
     * before the next creation, or the service handler logs the error and stops.
     */
    public static XMPP getInstance(UserCredentials credentials, XMPPListener listener) throws Exception {
        if (instance != null) {
            throw new Exception("Already initialized, trying calling getInstance() instead");
        }

        instance = new XMPP(credentials, listener);

        return instance;
    }

    /**
     * Returns only what the two-argument overload created, and throws before that call or after
     * release.
     */
    public static XMPP getInstance() throws Exception {
        if (instance == null) {
            throw new Exception("Class should be initialized first, trying calling getInstance(UserCredentials, XMPPListener)");
        }

        return instance;
    }

    /**
     * The next getInstance(credentials, listener) makes a new instance; the old one keeps its
     * connection until it is disconnected.
     */
    static void release() {
        instance = null;
    }

    /**
     * Failures are logged and swallowed, so isAuthenticated is the only way to tell whether login
     * succeeded.
     */
    void login() {
        try {
            connection.login();
        } catch (Exception e) {
            Log.e("com.cydalor.torrofen", "login", e);
        }
    }

    void connect() {
        try {
            connection.connect();
        } catch (Exception e) {
            Log.e("com.cydalor.torrofen", "connect", e);
        }
    }

    boolean isAuthenticated() {
        return connection.isAuthenticated();
    }

    boolean isConnected() {
        return connection.isConnected();
    }

    /**
     * Smack keeps one PingManager per connection, so repeated calls give the manager bound to this
     * connection.
     */
    PingManager getPingManager() {
        return PingManager.getInstanceFor(connection);
    }

    void disconnect() {
        connection.disconnect();
    }

    @Override
    public void connected(XMPPConnection connection) {
        Log.d("com.cydalor.torrofen", "Connected into the XMPP server");
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        Log.d("com.cydalor.torrofen", "Authenticated into the XMPP server");
    }

    @Override
    public void connectionClosed() {
        Log.d("com.cydalor.torrofen", "Connection with XMPP server closed");
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        Log.d("com.cydalor.torrofen", "Connections with XMPP server closed on error");
    }

    @Override
    public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        Log.d("com.cydalor.torrofen", "XMPP stanza message received: " + packet);
        // Only CNR stanzas notify the listener, and every other stanza is just logged.
        if (packet instanceof CNR) {
            xmppListener.onCNRReceived();
        }
    }
}
