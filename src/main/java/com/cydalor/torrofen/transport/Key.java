/*
 * Decrypts a key string with Cypher into a URL when constructed and rejects an empty key with a
 * RuntimeException; getUrl strips every newline from that URL on each call.
 */
package com.cydalor.torrofen.transport;

import com.cydalor.torrofen.utils.Cypher;

public class Key {

    private final String url;

    Key(String key) throws RuntimeException {
        if (key.isEmpty()) {
            throw new RuntimeException("key is empty");
        }
        this.url = Cypher.decrypt(key);
    }

    public String getUrl() {
        return url.replace("\n", "");
    }
}
