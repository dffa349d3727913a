package com.hp.systinet.platform.lifecycle.extensibility.defaultprocess;

/**
 * A bean that chooses the default governance process of new artifacts. Selectors are asked in
 * ascending priority; the first that names a process wins.
 */
public interface DefaultProcessSelectorBase {

    /**
     * The priority of the selector; lower is asked first. Must not be null.
     */
    public Integer getPriority();
}
