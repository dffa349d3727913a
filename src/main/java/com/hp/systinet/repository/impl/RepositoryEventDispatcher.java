package com.hp.systinet.repository.impl;

import com.hp.systinet.repository.events.EventListenerAbstract;
import com.hp.systinet.repository.events.EventListenerDescriptor;
import com.hp.systinet.repository.events.EventPlacement;
import com.hp.systinet.repository.events.RepositoryEvent;
import com.hp.systinet.repository.events.SdmModelType;
import com.hp.systinet.repository.exceptions.EventVetoException;
import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * Delivers repository events to the {@link EventListenerAbstract} beans of the context whose
 * {@link EventListenerDescriptor} matches, in the order the beans are defined. Until the context is
 * refreshed only the listeners already created get events; then the list is kept.
 */
public class RepositoryEventDispatcher implements ApplicationContextAware, ApplicationListener<ContextRefreshedEvent> {

    private static final Log logger = LogFactory.getLog(RepositoryEventDispatcher.class);

    private ApplicationContext applicationContext;

    private volatile List<EventListenerAbstract> listeners;

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public void onApplicationEvent(ContextRefreshedEvent event) {
        if (event.getApplicationContext() == applicationContext) {
            listeners = discover(true);
        }
    }

    /**
     * The annotated listener beans; before the refresh only those already created, so that an event fired
     * while the context starts does not create beans.
     */
    private List<EventListenerAbstract> discover(boolean refreshed) {
        ConfigurableListableBeanFactory factory = ((ConfigurableApplicationContext) applicationContext).getBeanFactory();
        List<EventListenerAbstract> result = new ArrayList<EventListenerAbstract>();
        for (String name : factory.getBeanNamesForType(EventListenerAbstract.class, false, false)) {
            if (refreshed || factory.containsSingleton(name)) {
                EventListenerAbstract listener = factory.getBean(name, EventListenerAbstract.class);
                if (descriptor(listener) != null) {
                    result.add(listener);
                }
            }
        }
        return result;
    }

    private static EventListenerDescriptor descriptor(EventListenerAbstract listener) {
        return AnnotationUtils.findAnnotation(AopUtils.getTargetClass(listener), EventListenerDescriptor.class);
    }

    /**
     * Calls the listeners matching the event, its placement and the types of the artifacts involved, each
     * with the event the previous one returned. In PRE, a veto is recorded in the event, the remaining
     * listeners still run, and then it is thrown.
     *
     * @return the event returned by the last listener
     */
    RepositoryEvent fire(RepositoryEvent event, EventPlacement placement, Collection<ArtifactDescriptor> types) {
        List<EventListenerAbstract> all = listeners != null ? listeners : discover(false);
        for (EventListenerAbstract listener : all) {
            if (!matches(descriptor(listener), event, placement, types)) {
                continue;
            }
            if (logger.isDebugEnabled()) {
                logger.debug(placement + " " + event + " -> " + listener.getClass().getSimpleName());
            }
            try {
                RepositoryEvent returned = listener.onEvent(event);
                if (returned != null) {
                    event = returned;
                }
            } catch (EventVetoException veto) {
                if (placement == EventPlacement.POST) {
                    throw veto;
                }
                if (event.getException() == null) {
                    event.setException(veto);
                }
            }
        }
        if (placement == EventPlacement.PRE && event.getException() != null) {
            throw event.getException();
        }
        return event;
    }

    private static boolean matches(EventListenerDescriptor d, RepositoryEvent event, EventPlacement placement,
                                   Collection<ArtifactDescriptor> types) {
        if (d.placement() != placement || !Arrays.asList(d.types()).contains(event.getType())) {
            return false;
        }
        List<SdmModelType> models = Arrays.asList(d.sdmModels());
        for (ArtifactDescriptor type : types) {
            if (!models.contains(type.getSdmModel())) {
                continue;
            }
            if (d.artifactSdmNames().length == 0) {
                return true;
            }
            for (String sdmName : d.artifactSdmNames()) {
                if (type.isInstanceOf(sdmName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
