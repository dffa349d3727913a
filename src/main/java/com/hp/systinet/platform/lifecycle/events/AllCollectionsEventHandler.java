/*
 * Registers a subclass instance as a handler on every artifact collection that the SDM reflection
 * lists, using the admin session and adding any collection that does not exist yet. init calls
 * registerOnAllCollections with no precedence, and subclasses may call it again with one.
 */
package com.hp.systinet.platform.lifecycle.events;

import com.systinet.platform.Collection;
import com.systinet.platform.RepositoryException;
import com.systinet.platform.Session;
import com.systinet.platform.handlers.EventHandler;
import com.systinet.platform.sdm.SdmReflection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Event handler which register itself in all artifact collections.
 *
 */
public abstract class AllCollectionsEventHandler implements EventHandler {

    /**
     * Supplies the artifact collection names; it must be injected before init runs, because
     * registerOnAllCollections reads it without a null check.
     */
    @Autowired
    private SdmReflection reflection;

    /**
     * Initializes event handler.
     *
     */
    public void init() throws RepositoryException {
        // A null precedence selects the addHandler overload that takes no priority.
        registerOnAllCollections(null);
    }

    /**
     * Registers this event handler on all artifact collections, creating missing collections.
     *
     * @param precedence priority of handler
     */
    protected final void registerOnAllCollections(Integer precedence)
            throws RepositoryException {
        String[] artifactsCollections = reflection.getArtifactCollections();
        // A null or empty name array registers nothing, and no admin session is fetched.
        if (artifactsCollections != null && artifactsCollections.length > 0) {
            // One admin session is fetched and reused for every collection name in the loop.
            Session session = com.systinet.platform.security.SecurityManager.getAdminSession();
            for (String artifactsCollection : artifactsCollections) {
                Collection collection;
                if (session.getRootCollection().containsCollection(artifactsCollection)) {
                    collection = session.getRootCollection().getCollection(artifactsCollection);
                } else {
                    collection = session.getRootCollection().addCollection(artifactsCollection);
                }
                // A null collection from the lookup or the add is skipped rather than failing the
                // whole registration.
                if (collection != null) {
                    // remove old handler before add
                    collection.removeHandler(this);
                    // If a precedence was given it is passed through, for example 10 gives
                    // addHandler(this, 10); otherwise the default overload is used.
                    if (precedence != null) {
                        collection.addHandler(this, precedence);
                    } else {
                        collection.addHandler(this);
                    }
                }
            }
        }
    }
}
