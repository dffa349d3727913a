/*
 * Dispatches a lifecycle event to every LifecycleEventListener bean whose
 * LifecycleEventListenerDescriptor lists that event type. The listener list is read from the
 * Spring application context on the first call and reused afterwards, so setApplicationContext
 * must run before any dispatch.
 */
package com.hp.systinet.platform.lifecycle.eventing;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class LifecycleEventListenerManagerImpl implements LifecycleEventListenerManager, ApplicationContextAware {

    private List<LifecycleEventListener> eventListeners = null;
    private ApplicationContext applicationContext;


    public void callEventListeners(LifecycleEventType eventType, GovernanceRecord governanceRecord) {

        LifecycleEventListenerDescriptor descriptor;
        // The lock keeps concurrent first callers from loading the list more than once; later
        // calls only read the cached list.
        synchronized (this) {
            if (eventListeners == null) {
                eventListeners = new ArrayList<LifecycleEventListener>(applicationContext.getBeansOfType(LifecycleEventListener.class).values());
            }
        }

        if (eventListeners != null) {
            for (LifecycleEventListener eventListener : eventListeners) {
                // Listeners without the descriptor annotation are never called.
                if ((descriptor = eventListener.getClass().getAnnotation(LifecycleEventListenerDescriptor.class)) != null) {
                    // A listener is called once per matching entry, so a type listed twice in its
                    // descriptor would call it twice.
                    for(LifecycleEventType listenerEventType : descriptor.types()) {
                        if (listenerEventType.equals(eventType))
                        eventListener.onEvent(eventType, governanceRecord);
                    }
                }
            }
        }
    }


    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

}
