package com.hp.systinet.platform.lifecycle.events;

import com.hp.systinet.repository.events.EventListenerAbstract;

import org.springframework.beans.factory.BeanNameAware;

/**
 * Abstract event listener. Set id based on spring bean name
 */
public abstract class LifecycleEventListenerAbstract extends EventListenerAbstract implements BeanNameAware {
    /**
     * Set bean name as id of this listener
     */
    public void setBeanName(String name) {
        // Spring calls this before initialization, so the listener id always equals the bean name.
        setId(name);
    }
}
