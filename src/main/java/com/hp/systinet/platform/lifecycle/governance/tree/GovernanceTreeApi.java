package com.hp.systinet.platform.lifecycle.governance.tree;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactTreeRecord;

import java.util.List;
import java.util.Set;

/**
 * Joins, splits and heals governance trees, and lists them as artifact trees.
 */
public interface GovernanceTreeApi {

    /**
     * Joins the tree of subArtifact (governed first if needed) below the tree of parentArtifact,
     * which gives it its process; false when a type of the subtree does not suit that process.
     *
     * @throws com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalArgumentException when
     *         the trees are in different stages or in transition
     */
    public boolean joinGovernanceTree(Uuid parentArtifact, Uuid subArtifact);

    /**
     * Splits the tree of rootArtifactUuid at the given record, which becomes the root of a tree
     * governed by the new process.
     *
     * @throws com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalArgumentException when
     *         the record is the root, is not in the tree, or the tree is in transition
     */
    public boolean splitGovernanceTree(Uuid rootArtifactUuid, GovernanceRecord subtreeRootGovernanceRecord,
            GovernanceProcess newGovernanceProcess);

    /**
     * Priority of this tree provider among the artifact tree providers.
     */
    public Integer getTreePriority();

    /**
     * The governance tree of the artifact as artifact tree records; the artifact alone when it is
     * not governed.
     */
    public List<? extends ArtifactTreeRecord> listArtifactsForest(Uuid rootArtifactUuid);

    /**
     * Moves a governed artifact away from a disallowed parent along another incoming relation.
     *
     * @return true if the artifact's parent is none of the disallowed artifacts
     */
    public boolean rejoinArtifactAlongRelations(Uuid artifactUuid, Set<Uuid> disallowedArtifacts);

    /**
     * Rejoins the governed subtree of the artifact along relations not coming from the disallowed
     * artifacts.
     *
     * @return artifacts of the subtree that could not be rejoined
     */
    public Set<Uuid> rejoinSubtree(Uuid artifactUuid, Set<Uuid> disallowedArtifacts);

    /**
     * True if the tree with the given root changed since its last approval.
     */
    public boolean hasTreeChangedSinceLastApprove(Uuid rootArtifactUuid);
}
