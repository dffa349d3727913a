package com.systinet.platform.utils;

/**
 * Argument checks of the legacy API; a failed check throws IllegalArgumentException with the given message.
 */
public final class Validator {

    private Validator() {
    }

    /**
     * Fails when the value is null.
     */
    public static void notNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Fails when the value is not greater than zero.
     */
    public static void positive(int value, String message) {
        if (value <= 0) {
            throw new IllegalArgumentException(message);
        }
    }
}
