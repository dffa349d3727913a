package com.hp.systinet.platform.lifecycle.eventing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the event types a {@link LifecycleEventListener} wants. Inherited, so a class-based
 * (CGLIB) proxy of the listener keeps it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface LifecycleEventListenerDescriptor {

    /**
     * The event types the listener is called for.
     */
    LifecycleEventType[] types();
}
