/*
 * Transport driver that holds only a raw key string. serialize writes it as JSON of the form
 * {"key":...}, and the Builder's deserialize parses that string back and builds a new driver.
 * Unlike Axtract, extract decrypts a fresh Key on every call.
 */
package com.cydalor.torrofen.transport;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class TR069 implements TransportDriver {

    private static class Info {
        @SerializedName("key")
        String key;

        Info(String key) {
            this.key = key;
        }
    }

    private final String key;

    private TR069(String key) {
        this.key = key;
    }

    public static Builder Builder() {
        return new Builder();
    }

    @Override
    public Key extract() {
        // An empty key is rejected here by Key, not when the driver is built.
        return new Key(key);
    }

    @Override
    public String getRawKey() {
        return key;
    }

    @Override
    public TransportDriverModel getType() {
        return TransportDriverModel.TR069;
    }

    @Override
    public Object serialize() {
        return new Gson().toJson(new Info(key));
    }

    public static class Builder implements TransportDriverBuilder {
        public TR069 build(String key) {
            return new TR069(key);
        }

        @Override
        public TR069 deserialize(Object obj) {
            // obj must be the JSON string from serialize; a driver with a null key serializes to
            // {} and comes back with a null key.
            final Info info = new Gson().fromJson((String) obj, Info.class);
            return this.build(info.key);
        }
    }
}
