/*
 * Keeps each thread's security contexts as a last-in, first-out stack held in a ThreadLocal of the
 * single shared instance. A push creates the thread's deque on first use, a pop removes the
 * thread-local entry once the deque is empty again, and a get only peeks. A thread therefore sees
 * only contexts it pushed itself, and the latest one shadows earlier ones until it is popped.
 */
package com.hp.systinet.security;

import com.hp.systinet.security.auth.SecurityContext;

import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The one {@link SecurityManager}: a thread-local stack of contexts.
 */
public final class SecurityManagerImpl implements SecurityManager {

    private static final Log log = LogFactory.getLog(SecurityManagerImpl.class);

    private static final SecurityManagerImpl INSTANCE = new SecurityManagerImpl();

    /**
     * Null for a thread means nothing is pushed; a present deque always holds at least one
     * context, because it is created only by a push and removed when its last context is popped.
     */
    private final ThreadLocal<Deque<SecurityContext>> stack = new ThreadLocal<Deque<SecurityContext>>();

    private SecurityManagerImpl() {
    }

    /**
     * Returns the singleton.
     */
    public static SecurityManagerImpl instance() {
        return INSTANCE;
    }

    public void pushSecurityContext(SecurityContext securityContext) {
        if (securityContext == null) {
            throw new IllegalArgumentException("Cannot push a null security context");
        }
        Deque<SecurityContext> contexts = stack.get();
        // Created lazily, so threads that never push hold no deque.
        if (contexts == null) {
            contexts = new ArrayDeque<SecurityContext>();
            stack.set(contexts);
        }
        contexts.push(securityContext);
    }

    public SecurityContext popSecurityContext() {
        Deque<SecurityContext> contexts = stack.get();
        if (contexts == null) {
            log.warn("popSecurityContext called on an empty security context stack");
            return null;
        }
        // Cannot throw on an empty deque, since an empty deque is never left in the thread-local.
        SecurityContext ctx = contexts.pop();
        if (contexts.isEmpty()) {
            // Dropping the entry keeps the null check above the only empty case and releases the
            // value held by a reused thread.
            stack.remove();
        }
        return ctx;
    }

    public SecurityContext getSecurityContext() {
        Deque<SecurityContext> contexts = stack.get();
        return contexts == null ? null : contexts.peek();
    }
}
