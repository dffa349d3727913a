package com.systinet.platform.security;

/**
 * Permissions of the legacy API.
 */
public enum Permission {
    READ,
    WRITE
}
