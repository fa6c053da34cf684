package com.cydalor.torrofen.type;

/**
 * Results a hook answers the ACS with; the value is the CWMP fault code (0 for success).
 */
public enum CWMPResultCode {
    SUCCESS(0),
    INTERNAL_ERROR(9002),
    INVALID_PARAMETER_VALUE(9007);

    private final int value;

    CWMPResultCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
