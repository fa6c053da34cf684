package com.cydalor.torrofen.type;

/**
 * TR-069 inform events, in the order of their standard event codes. The ordinal is the value the
 * core keeps for them.
 */
public enum TR69Event {
    BOOTSTRAP("0 BOOTSTRAP"),
    BOOT("1 BOOT"),
    PERIODIC("2 PERIODIC"),
    SCHEDULED("3 SCHEDULED"),
    VALUE_CHANGE("4 VALUE CHANGE"),
    KICKED("5 KICKED"),
    CONNECTION_REQUEST("6 CONNECTION REQUEST"),
    TRANSFER_COMPLETE("7 TRANSFER COMPLETE"),
    DIAGNOSTICS_COMPLETE("8 DIAGNOSTICS COMPLETE"),
    REQUEST_DOWNLOAD("9 REQUEST DOWNLOAD"),
    AUTONOMOUS_TRANSFER_COMPLETE("10 AUTONOMOUS TRANSFER COMPLETE"),
    DU_STATE_CHANGE_COMPLETE("11 DU STATE CHANGE COMPLETE"),
    AUTONOMOUS_DU_STATE_CHANGE_COMPLETE("12 AUTONOMOUS DU STATE CHANGE COMPLETE"),
    MANUAL_REQUEST("M X_CYDALOR-COM_ManualRequest");

    private final String code;

    TR69Event(String code) {
        this.code = code;
    }

    /**
     * @return the event code informed to the ACS, e.g. "1 BOOT"
     */
    public String getCode() {
        return code;
    }
}
