/*
 * Describes the change-ACL automatic action to the lifecycle framework: its identifier, the events
 * and stages it may run on, that no other action excludes it, and the code object that executes
 * it. The event set and stage set are built once in static fields and returned as the same
 * unmodifiable instances on every call. The executing object is whatever was last passed to the
 * setter.
 */
package com.hp.systinet.platform.lifecycle.automaticactionkinds.changeacl;

import com.hp.systinet.platform.lifecycle.automaticaction.ArtifactTypeStagePair;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionCode;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionMetadataSpringAbstract;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class AutomaticActionChangeAclMetadata extends AutomaticActionMetadataSpringAbstract {
	public static final String AA_CHANGEACL_ACTIONID = "platform.lifecycle.automaticActionChangeAclMetadata";

	private static Set<AutomaticActionEvent> compatibleEvents = constructCompatibleEvents();
	
    /**
     * Holds ENTERING_STAGE, POST_PROMOTION_SUCCEEDED and LEAVING_STAGE, wrapped unmodifiable so
     * callers cannot change the shared set.
     */
    private static Set<AutomaticActionEvent> constructCompatibleEvents() {
        Set<AutomaticActionEvent> result = EnumSet.noneOf(AutomaticActionEvent.class);
        result.add(AutomaticActionEvent.ENTERING_STAGE);
        result.add(AutomaticActionEvent.POST_PROMOTION_SUCCEEDED);
        result.add(AutomaticActionEvent.LEAVING_STAGE);
        return Collections.unmodifiableSet(result);
    }
    
    /**
     * A single pair built with the no-argument constructor.
     */
    private static Set<ArtifactTypeStagePair> compatibleStages = Collections.singleton(new ArtifactTypeStagePair());
    
	private AutomaticActionChangeAcl automaticActionChangeAcl;
	
	public Set<String> getMutuallyExclusiveActions() {
		return Collections.emptySet();
	}

	public Set<AutomaticActionEvent> getCompatibleEvents() {
		return compatibleEvents;
	}

	public Set<ArtifactTypeStagePair> getCompatibleStages() {
		return compatibleStages;
	}

	/**
	 * Returns null until setAutomaticActionChangeAcl has been called.
	 */
	public AutomaticActionCode getAutomaticAction() {
		return automaticActionChangeAcl;
	}

    public void setAutomaticActionChangeAcl(AutomaticActionChangeAcl automaticActionChangeAcl) {
        this.automaticActionChangeAcl = automaticActionChangeAcl;
    }

}
