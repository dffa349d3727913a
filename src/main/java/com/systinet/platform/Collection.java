package com.systinet.platform;

import com.systinet.platform.handlers.Event;
import com.systinet.platform.handlers.EventHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.systinet.platform.ClientExceptionCodes;

/**
 * Collection of the legacy repository: holds sub-collections and the event handlers registered on
 * it, and delivers events of its documents to those handlers.
 */
public class Collection {

    /** Precedence of a handler added without one. */
    public static final int DEFAULT_PRECEDENCE = 0;

    private final String path;

    private final Map<String, Collection> collections = new LinkedHashMap<String, Collection>();

    private final List<Registration> handlers = new ArrayList<Registration>();

    /**
     * Creates a collection with the given path.
     */
    public Collection(String path) {
        this.path = Path.normalize(path);
    }

    /**
     * Tells whether a sub-collection of the name exists.
     */
    public synchronized boolean containsCollection(String name) {
        return collections.containsKey(name);
    }

    /**
     * Returns the sub-collection of the name.
     *
     * @throws RepositoryException NOT_FOUND when there is none
     */
    public synchronized Collection getCollection(String name) throws RepositoryException {
        Collection collection = collections.get(name);
        if (collection == null) {
            throw new RepositoryException(ClientExceptionCodes.NOT_FOUND, "No collection " + name + " in " + path);
        }
        return collection;
    }

    /**
     * Creates the sub-collection of the name and returns it.
     *
     * @throws RepositoryException INVALID_DATA when it exists already or the name is empty or has a slash
     */
    public synchronized Collection addCollection(String name) throws RepositoryException {
        if (name == null || name.length() == 0 || name.indexOf('/') >= 0 || collections.containsKey(name)) {
            throw new RepositoryException(ClientExceptionCodes.INVALID_DATA, "Cannot add collection " + name + " to " + path);
        }
        Collection collection = new Collection(path + (path.endsWith("/") ? "" : "/") + name);
        collections.put(name, collection);
        return collection;
    }

    /**
     * Registers a handler with the default precedence.
     */
    public void addHandler(EventHandler handler) {
        addHandler(handler, DEFAULT_PRECEDENCE);
    }

    /**
     * Registers a handler; handlers of higher precedence get events first, equal ones in order of
     * registration.
     */
    public synchronized void addHandler(EventHandler handler, Integer precedence) {
        int p = precedence == null ? DEFAULT_PRECEDENCE : precedence;
        int i = 0;
        while (i < handlers.size() && handlers.get(i).precedence >= p) {
            i++;
        }
        handlers.add(i, new Registration(handler, p));
    }

    /**
     * Unregisters the handler; nothing happens when it is not registered.
     */
    public synchronized void removeHandler(EventHandler handler) {
        for (int i = handlers.size() - 1; i >= 0; i--) {
            if (handlers.get(i).handler == handler) {
                handlers.remove(i);
            }
        }
    }

    /**
     * Returns the registered handlers in delivery order.
     */
    public synchronized List<EventHandler> getHandlers() {
        List<EventHandler> result = new ArrayList<EventHandler>();
        for (Registration registration : handlers) {
            result.add(registration.handler);
        }
        return result;
    }

    /**
     * Delivers the event to the registered handlers on the caller's thread, in delivery order. The
     * first exception stops the delivery and reaches the caller, which aborts the operation.
     */
    public void fireEvent(Event event) throws RepositoryException {
        for (EventHandler handler : getHandlers()) {
            handler.onEvent(event);
        }
    }

    private static final class Registration {
        private final EventHandler handler;
        private final int precedence;

        private Registration(EventHandler handler, int precedence) {
            this.handler = handler;
            this.precedence = precedence;
        }
    }
}
