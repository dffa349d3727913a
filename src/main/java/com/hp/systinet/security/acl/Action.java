package com.hp.systinet.security.acl;

/**
 * An access right on a repository artifact. The order (READ, then WRITE) is part of the contract:
 * action lists are compared with List.equals.
 */
public enum Action {
    READ,
    WRITE
}
