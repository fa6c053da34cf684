package com.cydalor.torrofen.transport;

public enum TransportDriverModel {
    AXTRACT("axtract"),
    TR069("tr069");

    private final String value;

    TransportDriverModel(String value) {
        this.value = value;
    }

    /**
     * @return the name written as "type" in the settings the core reads
     */
    public String getValue() {
        return value;
    }
}
