package com.cydalor.torrofen;

/**
 * Checked exception raised by the SDK when a call into the core layer fails or its input is
 * refused.
 */
public class AxException extends Exception {
    public AxException(String message) {
        super(message);
    }
}
