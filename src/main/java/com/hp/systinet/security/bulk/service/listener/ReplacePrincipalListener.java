package com.hp.systinet.security.bulk.service.listener;

import com.hp.systinet.security.bulk.service.visitor.PrincipalVisitor;
import com.hp.systinet.security.role.Principal;

/**
 * Takes part in replacing one principal by another throughout the system.
 */
public interface ReplacePrincipalListener {

    /**
     * Replaces {@code from} by {@code to} in what this listener keeps, reporting each change.
     */
    void onPrincipalReplace(PrincipalVisitor visitor, Principal from, Principal to);
}
