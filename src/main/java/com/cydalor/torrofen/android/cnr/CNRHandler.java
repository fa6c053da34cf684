package com.cydalor.torrofen.android.cnr;

import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.packet.IQ;

/**
 * Answers the TR-069 XMPP connection request (TR-069 Annex K): an IQ get whose child is
 * connectionRequest in the xmppConnReq namespace. The answer is a CNR made into the result of the
 * request; XMPP's stanza interceptor sees that CNR go out and reports the connection request.
 */
class CNRHandler extends AbstractIqRequestHandler {
    static final String ELEMENT = "connectionRequest";
    static final String NAMESPACE = "urn:broadband-forum-org:cwmp:xmppConnReq-1-0";

    CNRHandler() {
        super(ELEMENT, NAMESPACE, IQ.Type.get, Mode.async);
    }

    @Override
    public IQ handleIQRequest(IQ iqRequest) {
        CNR response = new CNR(ELEMENT, NAMESPACE);
        response.setType(IQ.Type.result);
        response.setStanzaId(iqRequest.getStanzaId());
        response.setTo(iqRequest.getFrom());

        return response;
    }
}
