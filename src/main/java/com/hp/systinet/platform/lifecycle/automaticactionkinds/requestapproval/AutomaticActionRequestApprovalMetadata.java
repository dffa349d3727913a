/*
 * Describes the request-approval automatic action to the lifecycle framework. It is compatible
 * only with POST_PROMOTION_SUCCEEDED and with one default artifact-type/stage pair. It excludes no
 * other actions and hands out the injected AutomaticActionRequestApproval as its code.
 */
package com.hp.systinet.platform.lifecycle.automaticactionkinds.requestapproval;

import com.hp.systinet.platform.lifecycle.automaticaction.ArtifactTypeStagePair;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionCode;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionMetadataSpringAbstract;

import java.util.Collections;
import java.util.Set;

public class AutomaticActionRequestApprovalMetadata extends AutomaticActionMetadataSpringAbstract {

    public static final String AA_REQUESTAPPROVAL_ACTIONID = "platform.lifecycle.automaticActionRequestApprovalMetadata";
    AutomaticActionRequestApproval automaticRequestApproval;

    public Set<String> getMutuallyExclusiveActions() {
        return Collections.emptySet();
    }

    /**
     * Immutable singleton shared by all instances; callers cannot add further events to it.
     */
    private static Set<AutomaticActionEvent> compatibleEvents =
            Collections.singleton(AutomaticActionEvent.POST_PROMOTION_SUCCEEDED);

    public Set<AutomaticActionEvent> getCompatibleEvents() {
        return compatibleEvents;
    }

    /**
     * One pair built with the no-arg constructor, shared and unmodifiable.
     */
    private static Set<ArtifactTypeStagePair> compatibleStages = Collections.singleton(new ArtifactTypeStagePair());

    public Set<ArtifactTypeStagePair> getCompatibleStages() {
        return compatibleStages;
    }

    public AutomaticActionCode getAutomaticAction() {
        return automaticRequestApproval;
    }

    /**
     * Setter injection; getAutomaticAction returns null until this is called.
     */
    public void setAutomaticRequestApproval(AutomaticActionRequestApproval automaticRequestApproval) {
        this.automaticRequestApproval = automaticRequestApproval;
    }

}
