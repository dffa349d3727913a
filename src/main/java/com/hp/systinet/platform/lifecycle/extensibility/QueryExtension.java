package com.hp.systinet.platform.lifecycle.extensibility;

/**
 * Marks a bean that extends a lifecycle query.
 */
public interface QueryExtension {
}
