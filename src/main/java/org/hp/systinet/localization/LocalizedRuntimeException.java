package org.hp.systinet.localization;

/**
 * An unchecked exception whose message is a localized {@link L10n} message.
 */
public class LocalizedRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final transient L10n message;

    /**
     * Creates the exception with the given message.
     */
    public LocalizedRuntimeException(L10n message) {
        this.message = message;
    }

    /**
     * Creates the exception with the given message and cause.
     */
    public LocalizedRuntimeException(L10n message, Throwable cause) {
        super(cause);
        this.message = message;
    }

    /**
     * @return the rendered localized message
     */
    @Override
    public String getMessage() {
        return message == null ? super.getMessage() : message.getString();
    }
}
