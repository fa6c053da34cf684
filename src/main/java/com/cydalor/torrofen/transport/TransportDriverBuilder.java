/*
 * Turns the serialized form of a transport driver back into a driver.
 */
package com.cydalor.torrofen.transport;

public interface TransportDriverBuilder {
    TransportDriver deserialize(Object obj);
}
