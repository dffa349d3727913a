package com.hp.systinet.platform.lifecycle.automaticaction;

import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Lists the kinds of automatic actions (their metadata).
 */
public interface AutomaticActionListingApi {

    /**
     * The actions that can still be added for the artifact type in the stage, given the ids of the
     * actions already assigned (not multiple ones, and none excluded by them).
     */
    public List<AutomaticActionMetadata> listAutomaticActions(Category state, ArtifactType artifactType,
            List<String> currentAutomaticActions);

    /**
     * The metadata of the given ids, sorted by priority (highest first), then id.
     *
     * @throws com.hp.systinet.platform.lifecycle.exceptions.LifecycleException for an unknown id
     */
    public List<AutomaticActionMetadata> getSortedListAutomaticActionMetadata(Collection<String> automaticActionIds);

    /**
     * The metadata with the given id, or null.
     */
    public AutomaticActionMetadata getAutomaticActionMetadata(String automaticActionId);

    /**
     * The metadata of every action.
     */
    public Set<AutomaticActionMetadata> getAllAutomaticActions();
}
