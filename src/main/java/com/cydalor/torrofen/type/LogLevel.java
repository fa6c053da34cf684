package com.cydalor.torrofen.type;

/**
 * Log levels, from the most verbose; the value of each is its index in values().
 */
public enum LogLevel {
    DEBUG(0),
    INFO(1),
    ERROR(2);

    private final int value;

    LogLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
