package com.systinet.platform.tool;

/**
 * A checked failure of a tool or job.
 */
public class ToolException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with the given message.
     */
    public ToolException(String message) {
        super(message);
    }

    /**
     * Creates the exception with the given message and cause.
     */
    public ToolException(String message, Throwable cause) {
        super(message, cause);
    }
}
