/*
 * Joins, splits and repairs trees of governance records, in which every record stores its parent
 * artifact and the root artifact of its tree. A join validates both roots, governs an ungoverned
 * subtree with the parent's process and moves it to that process. It then rewrites the subtree's
 * root uuid and may attach it below an artifact found through relations. A split detaches a record
 * below the root, gives its subtree a new root and process, and forces a version increment on the
 * parent record. Rejoin methods move artifacts off disallowed parents onto the shallowest related
 * artifact of the same tree, repeating over a subtree until no further artifact can be moved.
 */
package com.hp.systinet.platform.lifecycle.governance.tree;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalArgumentException;
import com.hp.systinet.platform.lifecycle.governance.GovernancePrivateApi;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernancePrivateApi;
import com.hp.systinet.platform.lifecycle.impl.EmptyArtifactTreeRecord;
import com.hp.systinet.platform.lifecycle.impl.GovernanceTreeRecord;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.process.ManageProcessApi;
import com.hp.systinet.platform.lifecycle.process.ProcessPrivateApi;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Relation;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactTreeRecord;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.LockMode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The implementation of Lifecycle Manage Tree API.
 *
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class GovernanceTreeApiImpl implements GovernanceTreePrivateApi {

    private static final Log logger = LogFactory.getLog(GovernanceTreeApiImpl.class);

    /**
     * Source of governance records by artifact or by root, and of record locks; the records it
     * returns are changed in place through their setters.
     */
    @Autowired
    private LifecycleDao lifecycleDao;

    @Autowired
    private GovernancePrivateApi governancePrivateApi;

    @Autowired
    private ManageProcessApi manageProcessApi;

    @Autowired
    private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;

    @Autowired
    private ProcessPrivateApi processPrivateApi;

    /**
     * Used to check that an ungoverned subtree root exists and to load artifacts for their SDM
     * type names.
     */
    @Autowired
    private RepositoryService repository;

    @Autowired
    private ManageGovernancePrivateApi manageGovernancePrivateApi;


    /**
     * Returns false when a subtree artifact type is not supported by the parent's process or when
     * the process change fails. It throws when the states differ or either tree is in transition.
     * A null, equal or ungoverned parent argument fails validation before any record changes.
     */
    public boolean joinGovernanceTree(Uuid parentArtifact, Uuid subArtifact) {
        if (logger.isDebugEnabled()) {
            logger.debug("Joining tree defined by root artifact uuid "
                    + parentArtifact
                    + " to tree with root artifact uuid " + subArtifact);
        }
        Validate.notNull(parentArtifact,
                "Root artifact uuid for first tree must not be null.");
        Validate.notNull(subArtifact,
                "Root artifact uuid for second tree must not be null.");
        Validate.isTrue(!parentArtifact.equals(subArtifact),
                "Cannot join two same trees.");

        GovernanceRecord rootGovernanceRecord1 =
                lifecycleDao.getGovernanceRecord(parentArtifact);
        GovernanceRecord rootGovernanceRecord2 =
                lifecycleDao.getGovernanceRecord(subArtifact);

        Validate.notNull(rootGovernanceRecord1,
                "Cannot join into ungoverned tree.");

        // An ungoverned subtree root is governed here with the parent's process, so the state and
        // transition checks below always see two records.
        if (rootGovernanceRecord2 == null) {
            // subtree is not governed yet
            Validate.isTrue(repository.existsArtifact(subArtifact),
                    "Cannot join subtree defined by nonexistent artifact.");
            rootGovernanceRecord2 = manageGovernancePrivateApi.governArtifact(subArtifact,
                    rootGovernanceRecord1.getProcessId());
        }

        // lock only the parent tree governance record
        lifecycleDao.lock(rootGovernanceRecord1, LockMode.NONE);

        // For example, a parent tree in one state cannot absorb a subtree in another, even when
        // both use the same process.
        if (!rootGovernanceRecord1.getState().equals(rootGovernanceRecord2.getState())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Can't join trees which are in different states.");
            }
            throw new LifecycleIllegalArgumentException(new L10nLifecycle(
                    "cannot_join_tree_different_state"));
        }
        if (!rootGovernanceRecord1.getInTransition()
                && !rootGovernanceRecord2.getInTransition()) {

            // Both instances must allow a governance operation; each call throws instead of
            // returning a flag.
            lifecycleCommonPrivateApi.checkPermittedGovernanceOperationOnInstanceAndThrowEx(subArtifact);
            lifecycleCommonPrivateApi.checkPermittedGovernanceOperationOnInstanceAndThrowEx(parentArtifact);

            GovernanceProcess rootGovernanceProcess1 = processPrivateApi.getProcess(rootGovernanceRecord1.getProcessId());
            List<GovernanceRecord> governanceRecordsForTree2 =
                    lifecycleDao.getGovernanceRecords(subArtifact);
            // Every record of the subtree is checked before anything is written, so a single
            // unsupported artifact type makes the join return false with no changes.
            for (GovernanceRecord record : governanceRecordsForTree2) {
                ArtifactBase artifact = repository.getArtifact(record.getArtifactUuid());
                // The type is built from the SDM name alone, because applicability is tested per
                // artifact type.
                ArtifactType type = new ArtifactType(artifact.get_artifactSdmName(), null);
                if (!processPrivateApi.isProcessApplicableTo(rootGovernanceProcess1, type)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Artifact type " + type.getId()
                                + " contained in second tree is not supported by "
                                + "governance process in first tree.");
                    }
                    return false;
                }
            }

            // Looked up before the process change, which re-governs the subtree and would
            // otherwise reset its parent.
            GovernanceRecord bindingRecord = findRelation(rootGovernanceRecord2, parentArtifact);

            // Parent and root uuids are rewritten only after the process change succeeds (it
            // re-governs the subtree, clearing its parent), so on false the subtree keeps its root.
            if (!manageProcessApi.changeGovernanceProcess(subArtifact, rootGovernanceProcess1)) {
                return false;
            }
            // Without a binding record the subtree root keeps no parent artifact and is linked to
            // the parent tree only through its root uuid.
            if (bindingRecord != null) {
                rootGovernanceRecord2.setParentArtifactUuid(bindingRecord.getArtifactUuid());   //join along relation
            }
            // Rewrites every record of the subtree, not only its root, so the whole subtree
            // reports parentArtifact as its root.
            setRootArtifactForTree(subArtifact, parentArtifact);
            return true;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Can't join trees which are in transition.");
            }
            throw new LifecycleIllegalArgumentException(new L10nLifecycle(
                    "cannot_join_tree_transition"));
        }
    }

    /**
     * The split point must be a governed record inside the tree of rootArtifactUuid, other than
     * its root, and the tree must not be in transition; otherwise it throws. The result is the
     * result of the process change.
     */
    public boolean splitGovernanceTree(Uuid rootArtifactUuid,
            GovernanceRecord subtreeRootGovernanceRecord,
            GovernanceProcess newGovernanceProcess) {
        Validate.notNull(rootArtifactUuid,
                "Root artifact uuid must not be null.");
        Validate.notNull(subtreeRootGovernanceRecord,
                "Governance record must not be null.");
        Validate.notNull(newGovernanceProcess,
                "Governance process must not be null.");
        if (logger.isDebugEnabled()) {
            logger.debug("Split tree defined by root artifact uuid "
                    + rootArtifactUuid
                    + " beyond governance record for artifact uuid "
                    + subtreeRootGovernanceRecord.getArtifactUuid()
                    + ", new governance process id "
                    + newGovernanceProcess.getId());
        }

        lifecycleDao.lock(subtreeRootGovernanceRecord, LockMode.NONE);

        // Splitting at the root would leave nothing behind, so it is rejected before the
        // permission check.
        if (subtreeRootGovernanceRecord.getArtifactUuid().equals(
                rootArtifactUuid)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Can't split governance tree in root record.");
            }
            throw new LifecycleIllegalArgumentException(new L10nLifecycle(
                    "cannot_split_tree_root"));
        }
        lifecycleCommonPrivateApi.checkPermittedGovernanceOperationOnInstanceAndThrowEx(subtreeRootGovernanceRecord.getArtifactUuid());

        // Built with the same false flag as the other forest lookups here; the record found in it
        // supplies both the subtree to rewrite and the parent record to lock.
        List<GovernanceTreeRecord> forest =
                governancePrivateApi.getGovernanceForest(rootArtifactUuid, false);
        GovernanceTreeRecord dividingTreeRecord =
                governancePrivateApi.findArtifactInForest(forest,
                subtreeRootGovernanceRecord.getArtifactUuid());
        if (dividingTreeRecord == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Dividing governance record is not contained "
                        + "in the tree.");
            }
            throw new LifecycleIllegalArgumentException(new L10nLifecycle(
                    "not_governed_artifact_in_tree"));
        }
        // The lookup above found a record in this forest, so it is not empty; the transition flag
        // of its first record blocks the whole split.
        if (forest.get(0).getGovernanceRecord().getInTransition()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Can't split tree which is the transition.");
            }
            throw new LifecycleIllegalArgumentException(new L10nLifecycle(
                    "cannot_split_intransition_tree"));
        }

        // force a version increment on the parent record of the split point
        lifecycleDao.lock(dividingTreeRecord.getParentTreeRecord().getGovernanceRecord(), LockMode.FORCE);

        // The subtree root becomes a root itself, so it keeps no parent.
        subtreeRootGovernanceRecord.setParentArtifactUuid(null);
        // Root uuids are rewritten before the process change, walking the in-memory subtree rather
        // than querying records by the old root.
        setRootArtifactForTree(dividingTreeRecord, subtreeRootGovernanceRecord.getArtifactUuid());
        return manageProcessApi.changeGovernanceProcess(dividingTreeRecord.getArtifactUuid(),
                newGovernanceProcess);
    }

    /**
     * Concatenates each tree's own uuid list in forest order; an empty forest gives an empty list.
     */
    public List<Uuid> forestToList(List<? extends ArtifactTreeRecord> forest) {
        List<Uuid> uuidList = new LinkedList<Uuid>();
        for (ArtifactTreeRecord artifactTreeRecord : forest) {
            uuidList.addAll(artifactTreeRecord.toUuidList());
        }
        return uuidList;
    }

    /**
     * A constant priority of zero for this tree provider.
     */
    public Integer getTreePriority() {
        return 0;
    }

    /**
     * For an ungoverned artifact the result is a one-element list holding an empty record for the
     * uuid. For a tree root it is the whole forest of that root. For an inner artifact it is a
     * one-element list with just its subtree.
     */
    public List<? extends ArtifactTreeRecord> listArtifactsForest(Uuid rootArtifactUuid) {
        GovernanceRecord artifactGr = lifecycleDao.getGovernanceRecord(rootArtifactUuid);

        if (artifactGr == null || !artifactGr.isGoverned()) {
            List<EmptyArtifactTreeRecord> oneArtifactList =
                    new ArrayList<EmptyArtifactTreeRecord>(1);
            EmptyArtifactTreeRecord afTreeRecord = new EmptyArtifactTreeRecord(rootArtifactUuid);
            oneArtifactList.add(afTreeRecord);
            return oneArtifactList;
        } else {
            // The forest is always built from the stored root, so an inner artifact is found with
            // its real position and subrecords.
            List<GovernanceTreeRecord> fullTree = governancePrivateApi.getGovernanceForest(
                    artifactGr.getRootArtifactUuid(), false);
            if (rootArtifactUuid.equals(artifactGr.getRootArtifactUuid())) {
                return fullTree;
            } else {
                // For example, asking for B in the tree A to B to C builds A's forest and returns
                // only the record of B with C below it.
                GovernanceTreeRecord afTreeRecord = governancePrivateApi.findArtifactInForest(fullTree, rootArtifactUuid);
                List<GovernanceTreeRecord> oneArtifactList =
                        new ArrayList<GovernanceTreeRecord>(1);
                oneArtifactList.add(afTreeRecord);
                return oneArtifactList;
            }
        }
    }

    /**
     * Depth-first rewrite of the root uuid on a tree record and on all its subrecords, taken from
     * an already built forest.
     */
    @Transactional
    private void setRootArtifactForTree(GovernanceTreeRecord rootTreeRecord,
            Uuid newRootArtifactUuid) {
        rootTreeRecord.getGovernanceRecord().setRootArtifactUuid(newRootArtifactUuid);
        for (GovernanceTreeRecord treeRecord : rootTreeRecord.getSubRecords()) {
            setRootArtifactForTree(treeRecord, newRootArtifactUuid);
        }
    }

    /**
     * Among the records the DAO relates between the joined tree root and the target tree, picks
     * the one closest to the tree root of rootArtifactUuid. The strict comparison keeps the first
     * record met when levels are equal; no related record gives null.
     */
    private GovernanceRecord findRelation(GovernanceRecord joinedTreeRoot, Uuid rootArtifactUuid){
        GovernanceTreeRecord bindingGovernanceRecord = null;
        List<GovernanceRecord> governanceRecords = lifecycleDao.findRelation(joinedTreeRoot, rootArtifactUuid);
        // Levels are only known from the built forest, so each related record is located in it.
        List<GovernanceTreeRecord> forest = governancePrivateApi.getGovernanceForest(rootArtifactUuid, false);
        for(GovernanceRecord record : governanceRecords){
            GovernanceTreeRecord treeRecord = governancePrivateApi.findArtifactInForest(forest, record.getArtifactUuid());
            if(bindingGovernanceRecord == null || bindingGovernanceRecord.getTreeLevelNumber() > treeRecord.getTreeLevelNumber()){
                bindingGovernanceRecord = treeRecord;
            }
        }
        return (bindingGovernanceRecord != null) ? bindingGovernanceRecord.getGovernanceRecord() : null;
    }

    /**
     * Unlike the tree-record overload, this one takes the records from the DAO by their current
     * root uuid, so it must run before anything else changes that root.
     */
    private void setRootArtifactForTree(Uuid rootArtifactUuid,
                                              Uuid newRootArtifactUuid) {
        List<GovernanceRecord> records =
                lifecycleDao.getGovernanceRecords(rootArtifactUuid);
        for (GovernanceRecord record : records) {
            record.setRootArtifactUuid(newRootArtifactUuid);
        }
    }

    /**
     * Tries to move a governed artifact away from a disallowed parent.
     * <p/>
     * If the current parent of the artifact is not among the disallowed
     * artifacts, nothing is changed. Otherwise the sources of the other incoming
     * relations of the artifact are examined and, among those governed in the
     * same tree, the one with the lowest tree level number becomes the new
     * parent.
     *
     * @param artifactUuid         governed artifact to rejoin
     * @param disallowedArtifacts  artifacts that must not be the parent
     * @return true if artifact was healed (its parent is not any of disallowed artifacts),
     *         false if it wasn't
     */
    public boolean rejoinArtifactAlongRelations(Uuid artifactUuid, Set<Uuid> disallowedArtifacts) {
        Validate.notNull(artifactUuid,
                "Artifact uuid to rejoin must not be null.");
        // Only governed artifacts have a parent to move, so ungoverned input fails validation.
        Validate.isTrue(lifecycleDao.isArtifactGoverned(artifactUuid),
                "Artifact uuid to rejoin must be governed.");

        GovernanceRecord record = governancePrivateApi.getGovernanceRecord(artifactUuid);

        // An artifact whose parent is not disallowed counts as healed without any change, which is
        // what lets rejoinSubtree drop it from its set.
        if(!disallowedArtifacts.contains(record.getParentArtifactUuid())){
            return true;
        }

        // Relations are fetched with the disallowed artifacts passed in, so their sources are not
        // offered as new parents.
        List<Relation> otherIncomingRelations =
                lifecycleCommonPrivateApi.getRelations(artifactUuid, disallowedArtifacts, false);
        Set<Uuid> sources = new HashSet<Uuid>();
        for (Relation relation : otherIncomingRelations) {
            // Relations without a source id cannot name a parent and are skipped.
            if (relation.getSourceId() != null) {
                sources.add(relation.getSourceId());
            }
        }
        GovernanceTreeRecord newParent = null;
        Map<Uuid, GovernanceTreeRecord> sourceTreeRecords = governancePrivateApi.getGovernanceTreeRecords(sources);
        for(Map.Entry<Uuid, GovernanceTreeRecord> entry : sourceTreeRecords.entrySet()) {
            GovernanceTreeRecord parentCandidate = entry.getValue();
            // A candidate must be governed and share the artifact's root, so rejoining never moves
            // an artifact into another tree.
            if (parentCandidate.getGovernanceRecord().isGoverned() &&
                    parentCandidate.getGovernanceRecord().getRootArtifactUuid().equals(record.getRootArtifactUuid())) {
                // The shallowest candidate wins; among equal levels the first met in map iteration
                // order is kept.
                if (newParent == null || newParent.getTreeLevelNumber() > parentCandidate.getTreeLevelNumber()) {
                    newParent = parentCandidate;
                }
            }
        }

        // When no candidate qualifies, the artifact stays under its disallowed parent and false is
        // returned.
        if (newParent != null) {
            return governancePrivateApi.changeParent(artifactUuid, newParent.getArtifactUuid());
        } else {
            return false;
        }
    }

    /**
     * Rejoins the governed subtree of an artifact along relations that do not
     * come from the disallowed artifacts.
     *
     * <p> All artifacts of the subtree are repeatedly passed to
     * {@link #rejoinArtifactAlongRelations(Uuid, Set)} until a pass heals no
     * further artifact. For the subtree root the disallowed artifacts are
     * ignored as parents; for every artifact the still unhealed artifacts are
     * ignored as well. </p>
     *
     * @param artifactUuid         root of the subtree to rejoin
     * @param disallowedArtifacts  artifacts that must not be the parent of the subtree root
     * @return artifacts of the subtree that could not be rejoined
     */
    public Set<Uuid> rejoinSubtree(Uuid artifactUuid, Set<Uuid> disallowedArtifacts) {
        // Returns an empty set when every artifact of the subtree found an allowed parent.
        Validate.notNull(artifactUuid,
                "Artifact uuid to rejoin or ungovern must not be null.");
        Validate.isTrue(lifecycleDao.isArtifactGoverned(artifactUuid),
                "Artifact uuid to rejoin or ungovern must be governed.");

        // Starts with every record of the flat forest of artifactUuid; an artifact leaves the set
        // once it is healed.
        Set<Uuid> artifactUuidsWithUnconfirmedRelation = new HashSet<Uuid>();
        //get all descendants of first uuid in a set
        for(GovernanceRecord record : governancePrivateApi.getGovernanceFlatForest(artifactUuid)){
            artifactUuidsWithUnconfirmedRelation.add(record.getArtifactUuid());
        }

        // Zero makes the first pass run unless the set is empty from the start, in which case the
        // empty set is returned at once.
        int previousCycleSize = 0;

        //repeat while the previous pass healed some artifact
        while(previousCycleSize != artifactUuidsWithUnconfirmedRelation.size()){
            // A pass that removes nothing leaves the size equal to this value, which ends the
            // loop. Every other pass shrinks the set, so the loop ends after at most one pass more
            // than the set size.
            previousCycleSize = artifactUuidsWithUnconfirmedRelation.size();
            Iterator<Uuid> it = artifactUuidsWithUnconfirmedRelation.iterator();
            while(it.hasNext()){
                Uuid uuid = it.next();
                // Rebuilt per artifact because the set of unhealed artifacts shrinks during the
                // pass.
                Set<Uuid> ignoredSources = new HashSet<Uuid>();

                // Only the subtree root avoids the caller's disallowed artifacts; deeper artifacts
                // may keep a parent outside the set.
                if(uuid.equals(artifactUuid)){
                    ignoredSources.addAll(disallowedArtifacts);
                }

                // Includes the artifact itself, and also keeps it from being attached below
                // another still unhealed artifact. Example: with root A under disallowed P and B
                // under A, if B is visited first, A is still unhealed, so B can only move to some
                // other related parent. After A moves elsewhere, the next pass finds B's parent A
                // allowed and removes B.
                ignoredSources.addAll(artifactUuidsWithUnconfirmedRelation);

                // Removal goes through the iterator, because the set is being iterated; the copy
                // in ignoredSources is taken before this call.
                if(rejoinArtifactAlongRelations(uuid, ignoredSources)){
                    it.remove();
                }
            }
        }
        // Whatever remains could not be given an allowed parent in any pass.
        return artifactUuidsWithUnconfirmedRelation;
    }

    /**
     * Delegates to the DAO and only adds debug logging around its result.
     */
    public boolean hasTreeChangedSinceLastApprove(final Uuid rootArtifactUuid) {
        if(logger.isDebugEnabled()){
            logger.debug("Executing method to find out whether tree with root [" + rootArtifactUuid + "] has changed since last approve.");
        }
        boolean result = lifecycleDao.hasTreeChangedSinceLastApprove(rootArtifactUuid);
        if(logger.isDebugEnabled()){
            logger.debug("Has tree changed: " + result);
        }
        return result;
    }

}
