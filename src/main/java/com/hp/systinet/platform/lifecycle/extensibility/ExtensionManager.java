package com.hp.systinet.platform.lifecycle.extensibility;

/**
 * Finds the extension beans plugged in at the lifecycle's extension points.
 */
public interface ExtensionManager {

    /**
     * The query extension bean of the entry point, or null when there is none.
     */
    public QueryExtension getQueryExtension(ExtensionEntryPoint entryPoint);

    /**
     * The UI table extension bean of the entry point, or null when there is none.
     */
    public UITableExtension getUITableExtension(ExtensionEntryPoint entryPoint);
}
