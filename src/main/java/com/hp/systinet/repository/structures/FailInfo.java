package com.hp.systinet.repository.structures;

import com.hp.systinet.repository.sdm.properties.Uuid;

/**
 * Why one artifact of a bulk operation was not processed.
 */
public class FailInfo {

    private final Uuid uuid;
    private final String path;
    private final Throwable cause;
    private final String message;

    /**
     * A failure of the artifact with the given uuid; path and cause may be null.
     */
    public FailInfo(Uuid uuid, String path, Throwable cause, String message) {
        this.uuid = uuid;
        this.path = path;
        this.cause = cause;
        this.message = message;
    }

    public Uuid getUuid() {
        return uuid;
    }

    public String getPath() {
        return path;
    }

    public Throwable getCause() {
        return cause;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return uuid + ": " + message;
    }
}
