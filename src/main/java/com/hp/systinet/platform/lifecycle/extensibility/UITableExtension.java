package com.hp.systinet.platform.lifecycle.extensibility;

/**
 * Marks a bean that extends a lifecycle table of the user interface.
 */
public interface UITableExtension {
}
