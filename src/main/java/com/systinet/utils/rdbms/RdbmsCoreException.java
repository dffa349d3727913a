package com.systinet.utils.rdbms;

/**
 * Checked exception of the relational storage layer.
 */
public class RdbmsCoreException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     */
    public RdbmsCoreException(String message) {
        super(message);
    }
}
