package com.cydalor.torrofen.android.telephony;

/**
 * Why the cell data read by Mobile.getData may be missing or ambiguous. The value is the text
 * written to the datamodel as the State of the Network instance.
 */
public enum FailureReason {
    NO_FAILURE("None"),
    NO_PERMISSION("NoPermission"),
    CELL_INFO_NOT_READY("CellInfoNotReady"),
    DUAL_SIM_INDECISION("DualSimIndecision");

    private final String value;

    FailureReason(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
