package com.systinet.platform.handlers;

import com.systinet.platform.RepositoryException;

/**
 * Handler of legacy document events, registered on a {@link com.systinet.platform.Collection}.
 */
public interface EventHandler {

    /**
     * Handles the event, synchronously within the document operation. An exception thrown for a
     * BEFORE_* event aborts the operation.
     */
    void onEvent(Event event) throws RepositoryException;
}
