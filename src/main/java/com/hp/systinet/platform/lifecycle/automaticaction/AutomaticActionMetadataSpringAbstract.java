package com.hp.systinet.platform.lifecycle.automaticaction;

import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.BeanNameAware;

/**
 * Base of metadata declared as Spring beans: the id is the bean name, the name is the lifecycle
 * message "automatic_action.&lt;id&gt;", priority and multiplicity are bean properties.
 */
public abstract class AutomaticActionMetadataSpringAbstract implements AutomaticActionMetadata, BeanNameAware {

    private String id;
    private AutomaticActionPriority priority = AutomaticActionPriority.DEFAULT_PRIORITY;
    private boolean multiple;

    /**
     * Takes the bean name as the action id.
     */
    public void setBeanName(String name) {
        this.id = name;
    }

    /**
     * The bean name.
     */
    public String getId() {
        return id;
    }

    /**
     * The localized name; the id when no text is defined.
     */
    public String getName() {
        String key = "automatic_action." + id;
        String name = new L10nLifecycle(key).getString();
        return name == null || name.equals(key) ? id : name;
    }

    public AutomaticActionPriority getPriority() {
        return priority;
    }

    /**
     * Sets the priority (default DEFAULT_PRIORITY).
     */
    public void setPriority(AutomaticActionPriority priority) {
        this.priority = priority;
    }

    public boolean isMultiple() {
        return multiple;
    }

    /**
     * Sets whether the action may be assigned more than once (default false).
     */
    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    /**
     * A new configuration with no properties, applied on the first compatible event in execution
     * order.
     */
    public AutomaticActionConfiguration getNonmodifiableConfiguration() {
        List<AutomaticActionEvent> events = new ArrayList<AutomaticActionEvent>(getCompatibleEvents());
        Collections.sort(events, AutomaticActionEvent.EXECUTION_ORDER);
        AutomaticActionConfiguration configuration = new AutomaticActionConfiguration();
        configuration.setApplyWhen(events.get(0));
        return configuration;
    }
}
