package com.hp.systinet.platform.lifecycle.extensibility;

/**
 * A point where an extension bean can be plugged in.
 */
public interface ExtensionEntryPoint {

    /**
     * The name of the bean that extends this point.
     */
    public String getBeanId();
}
