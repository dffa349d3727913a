package com.hp.systinet.platform.lifecycle.process.domain;

/**
 * The outcome of copying stage definitions to other stages and artifact types.
 */
public enum StateCopyStatus {
    /** No definition was added to the destinations. */
    NOTHING_COPIED,
    /** Definitions were added to the destinations. */
    COPIED;

    /**
     * Tells the outcome from the number of matching destination definitions before and after the
     * copy.
     */
    public static StateCopyStatus resolveCopyStatus(int before, int after) {
        return after > before ? COPIED : NOTHING_COPIED;
    }
}
