/*
 * Describes the change-owner automatic action to the lifecycle framework: it returns the injected
 * AutomaticActionChangeOwner as its code, allows only the entering-stage event, offers one default
 * stage pair and declares no mutually exclusive actions.
 */
package com.hp.systinet.platform.lifecycle.automaticactionkinds.changeowner;

import com.hp.systinet.platform.lifecycle.automaticaction.ArtifactTypeStagePair;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionCode;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionMetadataSpringAbstract;

import java.util.Collections;
import java.util.Set;

public class AutomaticActionChangeOwnerMetadata extends AutomaticActionMetadataSpringAbstract {

    /**
     * Identifier under which this action kind is known.
     */
    public final static String AA_CHANGEOWNER_ACTIONID = "platform.lifecycle.automaticActionChangeOwnerMetadata";
    
    private AutomaticActionChangeOwner automaticActionChangeOwner;
    /**
     * A single default-constructed pair is the only compatible stage entry offered.
     */
    private Set<ArtifactTypeStagePair> artifactTypeStagePair = Collections.singleton(new ArtifactTypeStagePair());
    private static Set<AutomaticActionEvent> compatibleEvents = Collections.singleton(AutomaticActionEvent.ENTERING_STAGE);
    
    public Set<String> getMutuallyExclusiveActions() {
        return Collections.emptySet();
    }
    public Set<AutomaticActionEvent> getCompatibleEvents() {
        return compatibleEvents;
    }
    public Set<ArtifactTypeStagePair> getCompatibleStages() {
        return artifactTypeStagePair;
    }
    public AutomaticActionCode getAutomaticAction() {
        return automaticActionChangeOwner;
    }
    /**
     * Setter injection of the action code; getAutomaticAction returns null until this has been
     * called.
     */
    public void setAutomaticActionChangeOwner(
			AutomaticActionChangeOwner automaticActionChangeOwner) {
		this.automaticActionChangeOwner = automaticActionChangeOwner;
	}
}
