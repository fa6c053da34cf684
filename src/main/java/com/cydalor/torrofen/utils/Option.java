package com.cydalor.torrofen.utils;

/**
 * A value that may be absent.
 */
public final class Option<T> {
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> None() {
        return new Option<>(null);
    }

    public static <T> Option<T> Some(T value) {
        return new Option<>(value);
    }

    public boolean isSome() {
        return value != null;
    }

    /**
     * @throws RuntimeException when there is no value
     */
    public T unwrap() {
        if (value == null) {
            throw new RuntimeException("unwrap on None");
        }
        return value;
    }
}
