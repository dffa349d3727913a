package org.systinet.platform;

/**
 * Error codes of the legacy repository API, carried by {@link com.systinet.platform.RepositoryException}.
 */
public enum ClientExceptionCodes {
    /** The caller may not perform the operation. */
    ACCESS_DENIED,
    /** The document or taxonomy asked for does not exist. */
    NOT_FOUND,
    /** The data handed in cannot be read. */
    INVALID_DATA
}
