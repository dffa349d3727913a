package com.hp.systinet.repository.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares which repository events an {@link EventListenerAbstract} bean receives.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventListenerDescriptor {

    /**
     * The operations listened to.
     */
    EventType[] types();

    /**
     * Before or after the operation.
     */
    EventPlacement placement();

    /**
     * The models of the artifact types listened to.
     */
    SdmModelType[] sdmModels() default {SdmModelType.PUBLIC};

    /**
     * The artifact types listened to (their subtypes included); empty means all.
     */
    String[] artifactSdmNames() default {};
}
