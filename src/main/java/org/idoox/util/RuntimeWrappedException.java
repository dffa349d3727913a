package org.idoox.util;

/**
 * Unchecked wrapper of a checked exception.
 */
public class RuntimeWrappedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Wraps the given cause.
     */
    public RuntimeWrappedException(Throwable cause) {
        super(cause);
    }
}
