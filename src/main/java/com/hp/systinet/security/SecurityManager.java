package com.hp.systinet.security;

import com.hp.systinet.security.auth.SecurityContext;

/**
 * Keeps a stack of security contexts per thread; the top one is
 * {@link SecurityContext#current()}.
 */
public interface SecurityManager {

    /**
     * Makes the context current for the calling thread until it is popped.
     */
    void pushSecurityContext(SecurityContext securityContext);

    /**
     * Removes and returns the calling thread's current context; null if the stack is empty.
     */
    SecurityContext popSecurityContext();

    /**
     * Returns the calling thread's current context without removing it; null if none was pushed.
     */
    SecurityContext getSecurityContext();
}
