package com.hp.systinet.platform.lifecycle.automaticaction;

import java.util.Set;

/**
 * Describes a kind of automatic action: where it may be used, how it runs and its code.
 */
public interface AutomaticActionMetadata {

    /**
     * The action id, which the action definitions and runtime data refer to.
     */
    public String getId();

    /**
     * The localized name of the action.
     */
    public String getName();

    /**
     * The priority of the action; null means {@link AutomaticActionPriority#DEFAULT_PRIORITY}.
     */
    public AutomaticActionPriority getPriority();

    /**
     * True if the action may be assigned to a stage more than once.
     */
    public boolean isMultiple();

    /**
     * Ids of the actions that cannot be assigned beside this one.
     */
    public Set<String> getMutuallyExclusiveActions();

    /**
     * The events the action may be applied on.
     */
    public Set<AutomaticActionEvent> getCompatibleEvents();

    /**
     * The artifact types and stages the action is offered for.
     */
    public Set<ArtifactTypeStagePair> getCompatibleStages();

    /**
     * The code of the action.
     */
    public AutomaticActionCode getAutomaticAction();

    /**
     * The default configuration of the action, with a non-null apply event; not to be modified.
     */
    public AutomaticActionConfiguration getNonmodifiableConfiguration();
}
