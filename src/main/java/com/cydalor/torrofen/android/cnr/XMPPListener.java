package com.cydalor.torrofen.android.cnr;

/**
 * Told by XMPP when a connection request from the ACS has been answered.
 */
public interface XMPPListener {
    void onCNRReceived();
}
