package com.systinet.platform.security;

import com.systinet.platform.RepositoryException;
import com.systinet.platform.Session;

import org.systinet.platform.ClientExceptionCodes;

/**
 * Entry point of the legacy API to its sessions: there is one administrator session, registered
 * when the {@link Session} bean starts.
 */
public final class SecurityManager {

    private static volatile Session adminSession;

    private SecurityManager() {
    }

    /**
     * Returns the administrator session.
     *
     * @throws RepositoryException NOT_FOUND when no session has been registered yet
     */
    public static Session getAdminSession() throws RepositoryException {
        Session session = adminSession;
        if (session == null) {
            throw new RepositoryException(ClientExceptionCodes.NOT_FOUND, "The administrator session is not started");
        }
        return session;
    }

    /**
     * Registers the administrator session.
     */
    public static void setAdminSession(Session session) {
        adminSession = session;
    }
}
