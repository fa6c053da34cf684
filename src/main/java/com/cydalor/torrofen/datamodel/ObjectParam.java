package com.cydalor.torrofen.datamodel;

import java.io.Serializable;

/**
 * One parameter of an {@link ObjectTemplate}: its name and default value.
 */
public final class ObjectParam implements Serializable {
    private final String name;
    private final Object value;

    public ObjectParam(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
