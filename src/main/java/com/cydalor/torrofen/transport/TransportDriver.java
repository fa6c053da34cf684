package com.cydalor.torrofen.transport;

/**
 * A protocol that carries the device's data, built from the raw key.
 */
public interface TransportDriver {
    TransportDriverModel getType();

    Key extract();

    String getRawKey();

    /**
     * @return the form that {@link TransportDriverBuilder#deserialize(Object)} takes back
     */
    Object serialize();
}
