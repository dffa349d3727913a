/*
 * Describes the notification automatic action to the lifecycle framework. It is compatible with
 * every event except pre-promotion success and the four rollback events, and with one default
 * artifact-type/stage pair. It excludes no other actions and hands out the injected
 * AutomaticActionNotification as its code.
 */
package com.hp.systinet.platform.lifecycle.automaticactionkinds.notification;

import com.hp.systinet.platform.lifecycle.automaticaction.ArtifactTypeStagePair;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionCode;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionMetadataSpringAbstract;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class AutomaticActionNotificationMetadata extends AutomaticActionMetadataSpringAbstract {

    public static final String AA_NOTIFICATION_ACTIONID = "platform.lifecycle.automaticActionNotificationMetadata";
    private AutomaticActionNotification automaticActionNotification;

    public Set<String> getMutuallyExclusiveActions() {
        return Collections.emptySet();
    }


    public Set<AutomaticActionEvent> getCompatibleEvents() {
        // A new EnumSet is built on each call, so a caller that changes the returned set does not
        // affect later calls.
        EnumSet<AutomaticActionEvent> events = EnumSet.allOf(AutomaticActionEvent.class);
        events.remove(AutomaticActionEvent.PRE_PROMOTION_SUCCEEDED);
        events.remove(AutomaticActionEvent.ROLLBACK_CANCELLED);
        events.remove(AutomaticActionEvent.ROLLBACK_FAILED);
        events.remove(AutomaticActionEvent.ROLLBACK_STARTED);
        events.remove(AutomaticActionEvent.ROLLBACK_SUCCEEDED);
        return events;
    }

    /**
     * Holds one pair built with the no-arg constructor; it is shared by all instances and cannot
     * be modified.
     */
    private static Set<ArtifactTypeStagePair> compatibleStages = Collections.singleton(new ArtifactTypeStagePair());

    public Set<ArtifactTypeStagePair> getCompatibleStages() {
        return compatibleStages;
    }


    public AutomaticActionCode getAutomaticAction() {
        return automaticActionNotification;
    }


    /**
     * Setter injection for the action code; getAutomaticAction returns null until this is called.
     */
    public void setAutomaticActionNotification(AutomaticActionNotification automaticActionNotification) {
        this.automaticActionNotification = automaticActionNotification;
    }


}
