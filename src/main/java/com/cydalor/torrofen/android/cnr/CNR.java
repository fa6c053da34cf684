/*
 * Defines a bare IQ query of type get whose element name and namespace are supplied by the caller.
 */
package com.cydalor.torrofen.android.cnr;

import org.jivesoftware.smack.packet.IQ;

class CNR extends IQ {
    CNR(String elementName, String namespace) {
        super(elementName, namespace);

        setType(Type.get);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        return null;
    }
}
