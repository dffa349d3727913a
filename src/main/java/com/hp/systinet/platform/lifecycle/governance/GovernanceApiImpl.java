/*
 * Implements the governance side of the lifecycle: it places an artifact and the artifacts it
 * aggregates under a governance process, keeps their per-stage runtime data in step with the
 * process definition, ends governance, and reads governance trees, history and status for display.
 * Governing starts at governInternal, which saves the root record with its history and runtime
 * data; createRecordsTree then follows outgoing relations recursively, giving each qualifying
 * target a child record that carries the parent's root, state and process. Automatic actions then
 * run over the whole tree in level order. Trees are rebuilt on read from flat lists of records
 * linked by parent uuid, and history views sort and trim the history records to the current
 * process before grouping them into stages or status items. Each pushed admin security context is
 * popped in a finally block.
 */
package com.hp.systinet.platform.lifecycle.governance;

import com.hp.systinet.annotation.NotNull;
import com.hp.systinet.audit.Event;
import com.hp.systinet.audit.EventDispatcher;
import com.hp.systinet.audit.EventFactory;
import com.hp.systinet.audit.EventResult;
import com.hp.systinet.lang.Pair;
import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.spring.dao.hibernate.HibernateQueryFilter;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.audit.LifecycleGovernaceEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionRunner;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventListenerManager;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventType;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalArgumentException;
import com.hp.systinet.platform.lifecycle.governance.evaluation.GovernanceEvaluationManager;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord.ApprovalStatus;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceProcessHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.NextStateHistoryRecord;
import com.hp.systinet.platform.lifecycle.impl.GovernanceTreeNode;
import com.hp.systinet.platform.lifecycle.impl.GovernanceTreeRecord;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionProblem;
import com.hp.systinet.platform.lifecycle.info.promotion.dao.PromotionInfoDao;
import com.hp.systinet.platform.lifecycle.info.promotion.impl.ValidationPromotionProblem;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskData;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.ProcessPrivateApi;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.platform.lifecycle.process.dao.ProcessDao;
import com.hp.systinet.platform.lifecycle.ui_api.HistoryRecordItem;
import com.hp.systinet.platform.lifecycle.ui_api.LifecycleDetail;
import com.hp.systinet.platform.lifecycle.ui_api.PolicyInfo;
import com.hp.systinet.platform.lifecycle.ui_api.StageData;
import com.hp.systinet.platform.lifecycle.ui_api.TechnicalPolicyBean;
import com.hp.systinet.platform.lifecycle.validation.ValidationPrivateApi;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.repository.RepositoryAcl;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.TaxonomyService;
import com.hp.systinet.repository.command.FindCommand;
import com.hp.systinet.repository.criteria.filtering.PropertyFilter;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.generated.artifacts.sys.TaxonomyArtifact;
import com.hp.systinet.repository.sdm.properties.Relation;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactData;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.repository.traversal.model.TraversalRuleSetToModelProjection;
import com.hp.systinet.repository.traversal.rule.NamedTraversalRuleSet;
import com.hp.systinet.repository.traversal.rule.TraversalRuleSetStorage;
import com.hp.systinet.repository.traversal.rule.crud.NamedTraversalRuleSetCrud;
import com.hp.systinet.security.SecurityManagerImpl;
import com.hp.systinet.security.acl.Action;
import com.hp.systinet.security.auth.SecurityContext;
import com.hp.systinet.security.auth.SecurityContextImpl;
import com.hp.systinet.spring.BeanFactoryHelper;
import com.systinet.platform.utils.XMLUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.systinet.policy.client.model.ResultCode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every public method runs in a read-write Spring transaction and joins the caller's transaction
 * if one exists, so the several DAO saves made by governInternal, ungovernArtifact or
 * updateRuntimeData belong to one transaction.
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class GovernanceApiImpl implements GovernanceApi, GovernancePrivateApi {

    private static final Log logger = LogFactory.getLog(GovernanceApiImpl.class);
    /**
     * Taxonomy key of the lifecycle stage categories; addLifecycleStage also uses it as the prefix
     * of each new stage value, separated by a colon.
     */
    private static final String LIFECYCLE_STAGES_TAXONOMY_KEY = "uddi:systinet.com:soa:model:taxonomies:lifecycleStages";

    @Autowired
    private RepositoryService repository;

    @Autowired
    private RepositoryAcl repositoryAcl;

    @Autowired
    private LifecycleDao lifecycleDao;

    @Autowired
    private ProcessDao processDao;

    @Autowired
    private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;

    @Autowired
    private LifecycleEventListenerManager lifecycleEventListenerManager;

    @Autowired
    private ProcessPrivateApi processPrivateApi;
    @Autowired
    private AutomaticActionRunner automaticActionRunner;
    @Autowired
    private GovernanceEvaluationManager governanceEvaluationManager;
    @Autowired
    private EventFactory eventFactory;
    @Autowired
    private PromotionInfoDao promotionInfoDao;
    @Autowired
    private TaxonomyService taxonomyService;
    @Autowired
    private ValidationPrivateApi validationApi;

    /**
     * modelProjection, crud and storage together decide, in createRecordsTree, whether a relation
     * is followed under the rule set named aggregation.
     */
    @Autowired
    private TraversalRuleSetToModelProjection modelProjection;
    @Autowired
    private NamedTraversalRuleSetCrud crud;
    @Autowired
    private TraversalRuleSetStorage storage;

    /**
     * Admin context pushed around repository reads and the taxonomy update that must not depend on
     * the caller's permissions; getGovernanceForest looks up a bean with the same name through
     * BeanFactoryHelper instead of using this field.
     */
    @Autowired
    @Qualifier("security.adminContext")
    private SecurityContext ADMIN_SECURITY_CONTEXT;

    private List<String> ignoredRelationTypes;

    /**
     * @see GovernanceApi#getRuntimeData(com.hp.systinet.repository.sdm.properties.Uuid)
     */
    public List<RuntimeData> getRuntimeData(Uuid artifactUuid) {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting runtime data for governance record with uuid " + artifactUuid + ".");
        }
        GovernanceRecord record = getGovernanceRecord(artifactUuid);
        // Returns an empty list for unknown or ungoverned artifacts. While a promotion is in
        // transition the runtime data are keyed by the promotion uuid, otherwise by the current
        // state, so the same DAO call serves both cases with a different second key.
        if (record == null || !record.isGoverned()) {
            return new ArrayList<RuntimeData>();
        } else {
            if (record.getInTransition()) {
                return lifecycleDao.getRuntimeData(artifactUuid, record.getPromotionUuid(), RuntimeData.class);   
            } else {
                return lifecycleDao.getRuntimeData(artifactUuid, record.getState(), RuntimeData.class);                    
            }
        }
    }

    /**
     * Depth-first, pre-order search: each tree root is tested before its sub-records, and the
     * first match wins. Returns null when no record in any tree has the uuid; an empty forest also
     * gives null.
     */
    public GovernanceTreeRecord findArtifactInForest(List<GovernanceTreeRecord> forest, Uuid artifactUuid) {
        for (GovernanceTreeRecord governanceTreeRecord : forest) {
            if (artifactUuid.equals(governanceTreeRecord.getArtifactUuid())) {
                return governanceTreeRecord;
            }
            GovernanceTreeRecord subRecordFound = findArtifactInForest(governanceTreeRecord.getSubRecords(), artifactUuid);
            if (subRecordFound != null) {
                return subRecordFound;
            }
        }

        return null;
    }

    /**
     * @see GovernanceApi#getGovernanceForest(com.hp.systinet.repository.sdm.properties.Uuid,boolean)
     */
    public List<GovernanceTreeRecord> getGovernanceForest(Uuid artifactUuid, boolean sort) {
        List<GovernanceTreeRecord> forest = new LinkedList<GovernanceTreeRecord>();
        // The tree is read under the admin context so that the existence check and the name
        // sorting do not depend on the caller's rights; the finally block pops it even on the
        // early return for a missing artifact, which yields an empty list.
        SecurityContextImpl securityContext = (SecurityContextImpl) BeanFactoryHelper.getBean("security.adminContext");
        SecurityManagerImpl.instance().pushSecurityContext(securityContext);
        // get forest of governance trees synced to artifactUuid
        try {
            if (!repository.existsArtifact(artifactUuid)) {
                return forest;
            }
            // The DAO returns a flat list of nodes for every tree that touches the artifact;
            // buildForestFromTreeNodes consumes this list, removing nodes as it attaches them, so
            // the list must be modifiable.
            List<? extends GovernanceTreeNode> allTreesGovernanceRecords = lifecycleDao.getGovernanceRecordsForTree(artifactUuid);
            forest.addAll(buildForestFromTreeNodes(artifactUuid, allTreesGovernanceRecords));
            // With sort set, each tree's children are reordered by artifact name, recursively at
            // every level.
            if (sort)
                for (GovernanceTreeRecord tree : forest) {
                    sortSubRecords(tree);
                }
        } finally {
            SecurityManagerImpl.instance().popSecurityContext();
        }

        return forest;
    }

    public List<GovernanceTreeRecord> getGovernanceForest(ApprovalHistoryRecord approvalHistoryRecord, boolean wholeTree, boolean sort) {
        // Reads the tree as recorded for the approval, keyed by the record's root artifact uuid
        // and its approvalFinished value; this DAO call runs outside the admin context, only the
        // build and sort run under it.
        List<? extends GovernanceTreeNode> allTreesGovernanceRecords = lifecycleDao.getApprovalHistoryDataForTree(approvalHistoryRecord.getRootArtifactUuid(), approvalHistoryRecord.getApprovalFinished());
        Uuid artifactUuid = approvalHistoryRecord.getArtifactUuid();
        // With wholeTree the requested artifact is the root, so the full tree is returned;
        // otherwise buildForestFromTreeNodes narrows it to the subtree of the record's own
        // artifact.
        if (wholeTree) {
            artifactUuid = approvalHistoryRecord.getRootArtifactUuid();
        }
        List<GovernanceTreeRecord> forest = new LinkedList<GovernanceTreeRecord>();
        SecurityContextImpl securityContext = (SecurityContextImpl) BeanFactoryHelper.getBean("security.adminContext");
        SecurityManagerImpl.instance().pushSecurityContext(securityContext);
        try {
            forest.addAll(buildForestFromTreeNodes(artifactUuid, allTreesGovernanceRecords));
            if (sort)
                for (GovernanceTreeRecord tree : forest) {
                    sortSubRecords(tree);
                }
        } finally {
            SecurityManagerImpl.instance().popSecurityContext();
        }
        return forest;
    }

    private void sortSubRecords(GovernanceTreeRecord treeRecord) {
        // Children are keyed by artifact uuid and the list is rebuilt in the order
        // getSortedArtifactsByName returns, so each child is expected to have a distinct uuid.
        // Lists of zero or one child skip the lookup but are still descended into below.
        if (treeRecord.getSubRecords().size() > 1) {
            Map<Uuid, GovernanceTreeRecord> uuidsToTreeRecords = new HashMap<Uuid, GovernanceTreeRecord>();
            for (GovernanceTreeRecord eachChild : treeRecord.getSubRecords()) {
                uuidsToTreeRecords.put(eachChild.getArtifactUuid(), eachChild);
            }
            List<ArtifactBase> sortedArtifacts = lifecycleCommonPrivateApi.getSortedArtifactsByName(uuidsToTreeRecords.keySet());
            treeRecord.getSubRecords().clear();
            for (ArtifactBase eachChild : sortedArtifacts) {
                treeRecord.getSubRecords().add(uuidsToTreeRecords.get(eachChild.get_uuid()));
            }
        }
        // Recursion sorts every level; leaves end it because they have no sub-records.
        for (GovernanceTreeRecord subRecord : treeRecord.getSubRecords()) {
            sortSubRecords(subRecord);
        }
    }

    /**
     * @see GovernanceApi#getGovernanceRecord(com.hp.systinet.repository.sdm.properties.Uuid)
     */

    public GovernanceRecord getGovernanceRecord(Uuid artifactUuid) {
        // Callers in this class treat a null result as an artifact that has no governance record.
        return lifecycleDao.getGovernanceRecord(artifactUuid);
    }

    /**
     * @see GovernanceApi#getGovernanceRecordsForTreeByRoot(com.hp.systinet.repository.sdm.properties.Uuid)
     */
    public Set<GovernanceRecord> getGovernanceRecordsForTreeByRoot(Uuid rootArtifactUuid) {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting all records for tree in which [" + rootArtifactUuid + "] is root.");
        }
        // Collected into a HashSet, so duplicate records from the DAO appear once according to the
        // record's equals.
        Set<GovernanceRecord> records = new HashSet<GovernanceRecord>();
        records.addAll(lifecycleDao.getGovernanceRecords(rootArtifactUuid));
        if (logger.isDebugEnabled()) {
            logger.debug("There are " + records.size() + " records.");
        }
        return records;
    }

    public List<GovernanceRecord> getGovernanceRecords(List<Uuid> uuidList) throws LifecycleException {
        // A null list is passed on to the DAO unchecked; only a list holding a null element is
        // rejected, before any query runs.
        if (uuidList != null && uuidList.contains(null)) {
            throw new LifecycleException(new L10nLifecycle("uuid_list_contains_null"));
        }
        return lifecycleDao.getGovernanceRecord(uuidList);
    }

    public void saveOrUpdateGovernanceData(RuntimeData governanceData) {
        lifecycleDao.saveOrUpdateGovernanceData(governanceData);
    }

    /**
     * Each loop pass removes at least the root it finds, and buildTree clears the list, so the
     * loop ends. Example: nodes R (no parent), A (parent R) and X (parent Q, with Q absent), asked
     * for X: the first pass builds R with child A; the second pass finds no parentless node, so
     * buildTree starts a tree at X and discards anything else left.
     */
    private List<GovernanceTreeRecord> buildForestFromTreeNodes(Uuid artifactUuid, List<? extends GovernanceTreeNode> allTreesGovernanceRecords) {
        List<GovernanceTreeRecord> forest = new LinkedList<GovernanceTreeRecord>();
        GovernanceTreeRecord rootTreeRecord = null;
        while (!allTreesGovernanceRecords.isEmpty()) {
            // look for governance record without parent to find root (there can be more roots in collection)
            GovernanceTreeRecord treeRecord = findRootRecordAndBuildTree(allTreesGovernanceRecords);
            if (treeRecord != null) {
                rootTreeRecord = treeRecord;
            } else { // no root record left in collection: the tree of artifactUuid is built and the rest discarded
                rootTreeRecord = buildTree(artifactUuid, allTreesGovernanceRecords);
            }
            if (rootTreeRecord != null) {
                forest.add(rootTreeRecord);
            }

        }
        // When no tree was built, a synthetic level-0 record holding only the artifact uuid is
        // returned, so the forest returned here always has at least one element.
        if (forest.isEmpty()) {
            rootTreeRecord = new GovernanceTreeRecord();
            GovernanceRecord gr = new GovernanceRecord();
            gr.setArtifactUuid(artifactUuid);
            rootTreeRecord.setGovernanceTreeNode(gr);
            rootTreeRecord.setParentTreeRecord(null);
            rootTreeRecord.setTreeLevelNumber(0);
            // if collection doesn't contain records with given artifactUuid we return fake root with that artifactUuid
            forest.add(rootTreeRecord);

        } else if (!forest.get(0).getTreeNode().getRootArtifactUuid().equals(artifactUuid)) {
            // When the first tree's root is not the requested artifact, the forest is replaced by
            // that artifact's own subtree found by findArtifactInForest. Example: asking for A in
            // R, A, B (each the parent of the next) returns just A with child B, and A keeps its
            // level number 1 from the full build.
            rootTreeRecord = findArtifactInForest(forest, artifactUuid);
            forest.clear();
            forest.add(rootTreeRecord);
        }
        return forest;
    }

    /**
     * Takes the first parentless node in list order, removes it through the iterator and builds
     * its whole subtree; null means no root remains.
     */
    private GovernanceTreeRecord findRootRecordAndBuildTree(List<? extends GovernanceTreeNode> allTreesGovernanceRecords) {
        Iterator<? extends GovernanceTreeNode> i = allTreesGovernanceRecords.iterator();
        while (i.hasNext()) {
            GovernanceTreeNode governanceRecord = i.next();
            if (governanceRecord.getParentArtifactUuid() == null) {
                return createRecord(allTreesGovernanceRecords, i, governanceRecord);
            }
        }
        return null;
    }

    /**
     * Used only when no parentless node is left: it starts a tree at the requested artifact's
     * node, if present, then clears the list so that nodes which could not be attached are dropped
     * and the caller's loop stops.
     */
    private GovernanceTreeRecord buildTree(Uuid artifactUuid, List<? extends GovernanceTreeNode> allTreesGovernanceRecords) {
        GovernanceTreeRecord rootTreeRecord = null;
        Iterator<? extends GovernanceTreeNode> i = allTreesGovernanceRecords.iterator();
        while (i.hasNext()) {
            GovernanceTreeNode governanceRecord = i.next();
            if (governanceRecord.getArtifactUuid().equals(artifactUuid)) {
                rootTreeRecord = createRecord(allTreesGovernanceRecords, i, governanceRecord);
                break;
            }
        }
        allTreesGovernanceRecords.clear();
        return rootTreeRecord;
    }

    /**
     * Two passes: the first moves every direct child of parentTreeRecord out of the shared list
     * through the iterator, and the second recurses into those children one level deeper. Because
     * attached nodes are removed, each node joins at most one parent, and nodes whose parent is
     * never reached stay in the list for the caller.
     */
    private void getGovernanceSubTree(GovernanceTreeRecord parentTreeRecord, List<? extends GovernanceTreeNode> allTreesGovernanceRecords, int treeLevelNumber) {
        for (Iterator<? extends GovernanceTreeNode> i = allTreesGovernanceRecords.iterator(); i.hasNext(); ) {
            GovernanceTreeNode governanceRecord = i.next();
            if (governanceRecord.getParentArtifactUuid() != null && governanceRecord.getParentArtifactUuid().equals(parentTreeRecord.getTreeNode().getArtifactUuid())) {
                GovernanceTreeRecord treeRecord = new GovernanceTreeRecord();
                treeRecord.setGovernanceTreeNode(governanceRecord);
                treeRecord.setParentTreeRecord(parentTreeRecord);
                treeRecord.setTreeLevelNumber(treeLevelNumber);
                i.remove();
                parentTreeRecord.getSubRecords().add(treeRecord);
                // subtrees are processed after this loop so the iteration over the collection is not disrupted
            }
        }
        // Children of the current parent sit at treeLevelNumber; their own children are one level
        // deeper.
        treeLevelNumber++;
        for (GovernanceTreeRecord treeRecord : parentTreeRecord.getSubRecords()) {
            getGovernanceSubTree(treeRecord, allTreesGovernanceRecords, treeLevelNumber);
        }
    }

    /**
     * The node is removed through the caller's iterator before getGovernanceSubTree opens a new
     * iterator over the same list and changes it; the caller's iterator is not used again, because
     * both callers return or break at once.
     */
    private GovernanceTreeRecord createRecord(List<? extends GovernanceTreeNode> allTreesGovernanceRecords, Iterator<? extends GovernanceTreeNode> iterator, GovernanceTreeNode governanceRecord) {
        GovernanceTreeRecord rootTreeRecord = new GovernanceTreeRecord();
        rootTreeRecord.setGovernanceTreeNode(governanceRecord);
        rootTreeRecord.setParentTreeRecord(null);
        rootTreeRecord.setTreeLevelNumber(0);
        iterator.remove();
        getGovernanceSubTree(rootTreeRecord, allTreesGovernanceRecords, 1);
        return rootTreeRecord;
    }

    /**
     * Returns all records in forest, in flat list, first root level in whole forest, then second level and so on.
     *
     * @see GovernanceApi#getGovernanceTreeFlatForest(com.hp.systinet.repository.sdm.properties.Uuid)
     */
    public List<GovernanceTreeRecord> getGovernanceTreeFlatForest(Uuid rootArtifactUuid) {
        // The forest is built unsorted, so order within a level follows the order in which nodes
        // were attached.
        List<GovernanceTreeRecord> forest = getGovernanceForest(rootArtifactUuid, false);
        return processGovernanceSubTreeToFlatHierarchy(forest);
    }

    /**
     * Same level order as getGovernanceTreeFlatForest, with the tree wrappers reduced to their
     * governance records.
     */
    public List<GovernanceRecord> getGovernanceFlatForest(Uuid rootArtifactUuid) {
        List<GovernanceRecord> result = new ArrayList<GovernanceRecord>();
        for (GovernanceTreeRecord treeRecord : getGovernanceTreeFlatForest(rootArtifactUuid)) {
            result.add(treeRecord.getGovernanceRecord());
        }

        return result;
    }

    /**
     * Breadth-first flattening: the given level, then all children of that level, and so on.
     * Example: R with children A and B, where A has child C, gives R, A, B, C.
     */
    private List<GovernanceTreeRecord> processGovernanceSubTreeToFlatHierarchy(List<GovernanceTreeRecord> subtree) {
        List<GovernanceTreeRecord> result = new ArrayList<GovernanceTreeRecord>();
        result.addAll(subtree);
        List<GovernanceTreeRecord> recordsForWholeRow = new ArrayList<GovernanceTreeRecord>();
        for (GovernanceTreeRecord node : subtree) {
            recordsForWholeRow.addAll(node.getSubRecords());
        }

        // Recursion stops at the first level with no children; an empty input returns an empty
        // list.
        if (recordsForWholeRow.size() > 0) {
            result.addAll(processGovernanceSubTreeToFlatHierarchy(recordsForWholeRow));
        }
        return result;
    }

    /**
     * Builds runtime data for one stage definition, marks it with nextStageSelected before the
     * save and persists it; used when a definition has no matching runtime data yet.
     */
    private void createRuntimeData(GovernanceRecord record, StateDefinitionData stateData) {
        RuntimeData runtimeData = stateData.createData(record);
        runtimeData.nextStageSelected();
        lifecycleDao.saveOrUpdateGovernanceData(runtimeData);
    }

    /**
     * Definitions flagged as only for the primary root apply, for artifacts of the process's
     * primary type, just to the tree's root record; in every other case the definition's own
     * artifact type set decides. Example: a primary-root-only definition checked for a non-root
     * artifact of the primary type gives false.
     */
    public boolean canCreateRuntimeData(GovernanceRecord record, StateDefinitionData data) {
        GovernanceProcess process = processDao.getProcess(record.getProcessId());
        ArtifactType artifactType = lifecycleCommonPrivateApi.getArtifactType(record.getArtifactUuid());
        ArtifactType primaryAft = process.getPrimaryArtifactType();

        if (data.getOnlyForPrimaryRoot() && lifecycleCommonPrivateApi.isInstanceInSet(primaryAft, artifactType)) {
            return record.isRoot();
        } else {
            return lifecycleCommonPrivateApi.isInstanceInSet(data.getArtifactTypes(), artifactType);
        }
    }

    /**
     * Brings the record's runtime data in line with the stage definitions, reading existing data
     * by promotion uuid while in transition and by state otherwise. Example: data for S1 at
     * version 1 and for S2, with definitions S1 at version 3 and S3: the S1 data are updated and
     * re-marked, S3 data are created if allowed, and the S2 data are removed.
     */
    public void updateRuntimeData(GovernanceRecord gr, Set<StateDefinitionData> stateData) {
        List<RuntimeData> rd = new ArrayList<RuntimeData>();
        if (gr.getInTransition()) {
            rd.addAll(lifecycleDao.getRuntimeData(gr.getArtifactUuid(), gr.getPromotionUuid(), RuntimeData.class));
        } else {
            rd.addAll(lifecycleDao.getRuntimeData(gr.getArtifactUuid(), gr.getState(), RuntimeData.class));
        }

        List<Uuid> rdUuids = new ArrayList<Uuid>(rd.size());
        for (RuntimeData oneRd : rd) {
            rdUuids.add(oneRd.getStageDataUuid());
        }

        List<Uuid> sdUuids = new ArrayList<Uuid>(stateData.size());
        for (StateDefinitionData oneSd : stateData) {
            boolean found = false;
            sdUuids.add(oneSd.getBaseUuid());
            for (RuntimeData oneRd : rd) {
                if (oneSd.getBaseUuid().equals(oneRd.getStageDataUuid())) {
                    // Only a newer definition version triggers an update; equal or older versions
                    // leave the data untouched but still count as found.
                    if (oneSd.getVersion() > oneRd.getStageDataVersion()) {
                        oneRd.update(oneSd);
                        oneRd.nextStageSelected();
                    }
                    found = true;  // do not break, we want found all changes in one step
                }
            }

            // New data are created only for definitions marked as state data and allowed by
            // canCreateRuntimeData for this record.
            if (!found && oneSd.isStateData() && canCreateRuntimeData(gr, oneSd)) {
                createRuntimeData(gr, oneSd);
            }
        }

        // remove runtime data whose stage data no longer exists
        rdUuids.removeAll(sdUuids);
        // Only the data loaded at the start are checked, so data created in the loop above are
        // never removed here.
        for (RuntimeData oneRd : rd) {
            if (rdUuids.contains(oneRd.getStageDataUuid())) {
                lifecycleDao.removeRuntimeData(oneRd);
            }
        }

    }


    /**
     * @see GovernanceApi#removeRuntimeData(com.hp.systinet.platform.lifecycle.GovernanceRecord)
     */
    public void removeRuntimeData(GovernanceRecord governanceRecord) {
        // Fails fast with the IllegalArgumentException thrown by Validate for a null record. The
        // DAO is asked with no state and an extra true flag, and every runtime data item it
        // returns is deleted one by one.
        Validate.notNull(governanceRecord, "Governance record must exist.");
        if (logger.isDebugEnabled()) {
            logger.debug("Removing runtime data for governance record uuid " + governanceRecord.getArtifactUuid());
        }
        List<RuntimeData> runtimeData = lifecycleDao.getRuntimeData(governanceRecord.getArtifactUuid(), null, RuntimeData.class, true);
        for (RuntimeData runtimeDataItem : runtimeData) {
            lifecycleDao.removeRuntimeData(runtimeDataItem);
        }
    }

    /**
     * Reports whether the revision's validTo time, as computed by getRevisionValidTo from the
     * artifact history, lies within any process history record's validity, both ends inclusive, in
     * milliseconds. Example: validTo 1500 against a record valid from 1000 to 2000 gives true; an
     * empty history list gives false.
     */
    public boolean wasGoverned(ArtifactBase artifact, List<GovernanceProcessHistoryRecord> processHistoryRecordList, List<ArtifactBase> artifactHistory) {
        for (GovernanceProcessHistoryRecord governanceProcessHistoryRecord : processHistoryRecordList) {
            if (lifecycleCommonPrivateApi.getRevisionValidTo(artifact, artifactHistory) >= governanceProcessHistoryRecord.getValidFrom().getTime()
                    && lifecycleCommonPrivateApi.getRevisionValidTo(artifact, artifactHistory) <= governanceProcessHistoryRecord.getValidTo().getTime()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the artifact's own record and all records below it. For a root the DAO's record list
     * for the whole tree is used directly; otherwise the tree is rebuilt from its root and the
     * subtree under this artifact is collected. The artifact must have a governance record, since
     * the result is dereferenced.
     */
    private List<GovernanceRecord> getAllSubRecords(Uuid artifactUuid) {
        List<GovernanceRecord> subRecords = new LinkedList<GovernanceRecord>();
        GovernanceRecord newRootGovernanceRecord = lifecycleDao.getGovernanceRecord(artifactUuid);
        if (newRootGovernanceRecord.isRoot()) {
            // get all records simply
            subRecords = lifecycleDao.getGovernanceRecords(artifactUuid);
        } else {
            List<GovernanceTreeRecord> govForest = getGovernanceForest(newRootGovernanceRecord.getRootArtifactUuid(), false);
            GovernanceTreeRecord myRecord = findArtifactInForest(govForest, newRootGovernanceRecord.getArtifactUuid());

            subRecords.addAll(getSubRecords(myRecord, null));
        }

        return subRecords;
    }

    /**
     * A null set marks the top call, which creates the set and adds the starting record; recursive
     * calls pass the same set so that every descendant is added.
     */
    private Set<GovernanceRecord> getSubRecords(GovernanceTreeRecord myRecord, Set<GovernanceRecord> set) {
        if (null == set) {
            set = new HashSet<GovernanceRecord>();
            set.add(myRecord.getGovernanceRecord());
        }

        for (GovernanceTreeRecord subRecord : myRecord.getSubRecords()) {
            set.add(subRecord.getGovernanceRecord());
            getSubRecords(subRecord, set);
        }

        return set;
    }



	/**
	 * Ends governance for the artifact and every record beneath it, each handled separately by
	 * ungovernArtifact.
	 */
	public void ungovernArtifactInternal(Uuid artifactUuid) {
		List<GovernanceRecord> subRecords = getAllSubRecords(artifactUuid);
		for (GovernanceRecord governanceRecord : subRecords) {
			ungovernArtifact(governanceRecord.getArtifactUuid());
		}
	}

	/**
	 * The three history kinds are closed with one shared timestamp, so they end at the same
	 * instant. The record is then detached from its tree by clearing root and parent, ended and
	 * saved, and the audit event and NEXT_STAGE_SELECTED listeners follow the save. The artifact
	 * must have a record, because it is used without a null check.
	 */
	public void ungovernArtifact(Uuid artifactUuid) {
		GovernanceRecord record = getGovernanceRecord(artifactUuid);
		Date ungovernDate = new Date();
		lifecycleDao.finishLastHistoryRecord(record.getArtifactUuid(), ApprovalHistoryRecord.class, ungovernDate);
		lifecycleDao.finishLastHistoryRecord(record.getArtifactUuid(), GovernanceProcessHistoryRecord.class, ungovernDate);
		lifecycleDao.finishLastHistoryRecord(record.getArtifactUuid(), NextStateHistoryRecord.class, ungovernDate);
		record.setRootArtifactUuid(null);
		record.setParentArtifactUuid(null);
		record.endGovernance();
		lifecycleDao.saveOrUpdateGovernanceRecord(record);

		Event ae = eventFactory.createEvent(LifecycleGovernaceEvent.getBaseDescriptor(),
		        LifecycleGovernaceEvent.UNGOVERN, EventResult.INFO, record.getArtifactUuid().toString(),
		        new L10nLifecycle("audit_governance_ended").arg(record.getArtifactUuid().toString()).getString());
		EventDispatcher.fire(ae);
		lifecycleEventListenerManager.callEventListeners(LifecycleEventType.NEXT_STAGE_SELECTED, record);
	}

    /**
     * Creates new runtime data after nextStage selection.
     *
     * @param record record of the governance
     */
    public void createRuntimeData(GovernanceRecord record) {
        // Resolves the record's current governance state through the process API and reconciles
        // runtime data with that state's definitions, so the record's process and state must be
        // set before this is called.
        GovernanceState governanceState = processPrivateApi.getActualGovernanceState(record);
        updateRuntimeData(record, governanceState.getStateData());
    }

    /**
     * The new record takes its root uuid, state and parent from parentRecord and its process from
     * the argument. It is saved before createRuntimeData, which resolves the state from the
     * record, and the listeners run before the process history record is created and saved
     * together with the record.
     */
    private GovernanceRecord setupAndSaveGovernanceRecord(GovernanceRecord newGovernanceRecord, ArtifactBase nonGovernedArtifact, GovernanceRecord parentRecord, GovernanceProcess process, Date governanceStarted) {
        newGovernanceRecord.setArtifactUuid(nonGovernedArtifact.get_uuid());
        newGovernanceRecord.setRootArtifactUuid(parentRecord.getRootArtifactUuid());
        newGovernanceRecord.setProcessId(process.getId());
        newGovernanceRecord.changeNextState(parentRecord.getState(), governanceStarted);
        newGovernanceRecord.setParentArtifactUuid(parentRecord.getArtifactUuid());
        lifecycleDao.saveOrUpdateGovernanceRecord(newGovernanceRecord);
        createRuntimeData(newGovernanceRecord);
        lifecycleEventListenerManager.callEventListeners(LifecycleEventType.NEXT_STAGE_SELECTED, newGovernanceRecord);
        // check process change and create new history record

        GovernanceHistoryRecord historyRecord = processPrivateApi.createProcessHistoryRecord(newGovernanceRecord, governanceStarted);
        lifecycleDao.saveHistoryAndGovernanceRecord(newGovernanceRecord, historyRecord);
        return newGovernanceRecord;
    }

    /**
     * Recursive tree expanding.
     * @param artifact   artifact for each relation is process
     * @param parentGovernanceRecord parent governance record
     * @param process GovernanceProcess
     * @param governanceStarted governance started date
     */
    private void createRecordsTree(ArtifactBase artifact, GovernanceRecord parentGovernanceRecord, GovernanceProcess process, Collection<GovernanceRecord> records, Date governanceStarted) {
        // Each outgoing relation whose target still exists is a candidate; the current context's
        // write access to the target is tested first, so targets it cannot write are skipped
        // without an error.
        String parentDomainId = artifact.get_domainId();
        NamedTraversalRuleSet ruleSet = crud.getTraversalRuleSet("aggregation");
        for (Relation relation : artifact.getRelations()) {
            if (relation.isOutgoing() && !relation.isTargetDeleted()) {
                ArtifactType targetSdmType = lifecycleDao.getArtifactType(relation.getTargetId());
                boolean writePermission = repositoryAcl.testAccess(relation.getTargetId(), new Action[]{Action.WRITE});
                if (writePermission) {
                    ArtifactBase targetArtifact = repository.getArtifact(relation.getTargetId(), lifecycleCommonPrivateApi.getOutgoingRelationsSelector(targetSdmType));
                    // The aggregation rule set decides, from source type, relation name and target
                    // type, whether this relation is followed at all.
                    Boolean traversed = modelProjection.isRelationshipTraversed(ruleSet, artifact.getArtifactDescriptor(), relation.getName(), targetArtifact.getArtifactDescriptor(),storage);
                    GovernanceRecord gr;
                    // The conditions short-circuit left to right, so the target's record is only
                    // fetched or created for traversed relations. createNewOrGetGovernanceRecord
                    // returns the stored record or a new unsaved one; the target must then be
                    // governable, have a known type the process applies to, sit in the source's
                    // domain and pass the governance evaluation.
                    if (traversed && ((gr = createNewOrGetGovernanceRecord(relation.getTargetId())) == null ||
                            gr.isGovernable()) &&
                            targetSdmType != null &&
                            processPrivateApi.isProcessApplicableTo(process, targetSdmType) &&
                            parentDomainId.equals(targetArtifact.get_domainId()) &&
                            governanceEvaluationManager.evaluateArtifact(targetArtifact).getResult()
                            ) {
                        // Each created record is added to records, and the recursion then follows
                        // the target's own outgoing relations with the new record as their parent.
                        GovernanceRecord newRecord = setupAndSaveGovernanceRecord(gr, targetArtifact, parentGovernanceRecord, process, governanceStarted);
                        records.add(newRecord);
			            Event ae = eventFactory.createEvent(LifecycleGovernaceEvent.getBaseDescriptor(),
		        	            LifecycleGovernaceEvent.GOVERN, EventResult.INFO, targetArtifact.get_uuid().toString(),
		        	            new L10nLifecycle("audit_transitive_governance_started").arg(
		        	                    newRecord.getArtifactUuid().toString()).arg(newRecord.getRootArtifactUuid().toString()).arg(process.getBaseUuid()).getString());
                        EventDispatcher.fire(ae);
                        createRecordsTree(targetArtifact, newRecord, process, records, governanceStarted);
                    }
                }
            }
        }
    }

    /**
     * Reloads the artifact with relations, since createRecordsTree reads them. The record becomes
     * its own root and is saved before state, history and runtime data are set up, and the state
     * argument is applied only when the process defines states. After the tree is expanded, the
     * entering-stage and stage-idle actions run on every record, and the audit event comes last.
     */
    public GovernanceRecord governInternal(ArtifactBase artifact, GovernanceProcess process, Category state, GovernanceRecord record, Date governanceStarted) {
        // load artifact with relations
        artifact = repository.getArtifact(artifact.get_uuid(), ArtifactPartSelector.RELATIONS);
        // create governance record
        record.setProcessId(process.getId());
        record.setArtifactUuid(artifact.get_uuid());
        record.setRootArtifactUuid(artifact.get_uuid());
        lifecycleDao.saveOrUpdateGovernanceRecord(record);

        // set state [optional for processes with not defined states]
        if (!process.getStates().isEmpty()) {
            record.changeNextState(state, governanceStarted);
            lifecycleEventListenerManager.callEventListeners(LifecycleEventType.NEXT_STAGE_SELECTED, record);
        }
        // save governance record
        GovernanceHistoryRecord historyRecord = processPrivateApi.createProcessHistoryRecord(record, governanceStarted);
        lifecycleDao.saveHistoryAndGovernanceRecord(record, historyRecord);
        // create governance data
        createRuntimeData(record);

        // go transitively thro relations and create record for each artifact
        createRecordsTree(artifact, record, process, new ArrayList<GovernanceRecord>(), governanceStarted);

        // getGovernanceFlatForest rebuilds the tree from the stored records, so children saved in
        // createRecordsTree are included, and parents come before children.
        for (GovernanceRecord governanceRecord : getGovernanceFlatForest(artifact.get_uuid())) {
            automaticActionRunner.execute(AutomaticActionEvent.ENTERING_STAGE, governanceRecord);
            automaticActionRunner.execute(AutomaticActionEvent.STAGE_IDLE, governanceRecord);
        }
	    Event ae = eventFactory.createEvent(LifecycleGovernaceEvent.getBaseDescriptor(),
        	            LifecycleGovernaceEvent.GOVERN, EventResult.INFO, artifact.get_uuid().toString(),
        	            new L10nLifecycle("audit_governance_started").arg(
        	                    artifact.get_uuid().toString()).arg(process.getBaseUuid()).getString());
        EventDispatcher.fire(ae);
        return record;
    }

    /**
     * Deprecated or unavailable processes never accept artifacts; otherwise the artifact's SDM
     * type, wrapped with a null second argument, must be in the process's primary type set.
     */
    public boolean canGovernArtifact(ArtifactBase artifact, GovernanceProcess process) {
        if (process.isDeprecated() || !process.isAvailable()) {
            return false;
        }
        return lifecycleCommonPrivateApi.isInstanceInSet(process.getPrimaryArtifactType(), new ArtifactType(artifact.get_artifactSdmName(), null));
    }


    /**
     * Goes recursively trough list of relation records and creates new
     * governance record for targets. Also builds flat list of these new
     * governance records. Than sorts his list to get same order as in
     * getGovernanceForest() method.
     *
     * @param relations       records that can have changed source or target.
     */

    public void governTransitivelyAlongRelations(List<Relation> relations) {
        // Each distinct source is handled once, even if several relations share it, and only
        // governed sources are expanded. Only the artifact load runs under the admin context;
        // createRecordsTree then runs in the caller's context, where write access on targets is
        // tested. Each source gets its own date.
        Set<GovernanceRecord> newRecords = new HashSet<GovernanceRecord>();
        Set<Uuid> sources = new HashSet<Uuid>();

        for (Relation relation : relations) {
            sources.add(relation.getSourceId());
        }

        for (Uuid uuid : sources) {
            GovernanceRecord sourceGovernanceRecord = lifecycleDao.getGovernanceRecord(uuid);
            if (sourceGovernanceRecord != null && sourceGovernanceRecord.isGoverned()) {
                com.hp.systinet.security.SecurityManager securityManager = SecurityManagerImpl.instance();
                securityManager.pushSecurityContext(ADMIN_SECURITY_CONTEXT);
                ArtifactBase sourceArtifact = null;
                try {
                    sourceArtifact = repository.getArtifact(uuid, ArtifactPartSelector.RELATIONS);
                } finally {
                    securityManager.popSecurityContext();
                }
                createRecordsTree(sourceArtifact, sourceGovernanceRecord,
                        processDao.getProcess(sourceGovernanceRecord.getProcessId()), newRecords, new Date());
            }
        }
        // Automatic actions run only when something new was governed, ordered parents before
        // children by sortRecordsAccordingTreeOrder.
        if (!newRecords.isEmpty()) {
            // sort new records to fire automatic actions on them in correct order
            List<GovernanceRecord> sortedNewRecords = sortRecordsAccordingTreeOrder(newRecords);

            for (GovernanceRecord governanceRecord : sortedNewRecords) {
                automaticActionRunner.execute(AutomaticActionEvent.ENTERING_STAGE, governanceRecord);
                automaticActionRunner.execute(AutomaticActionEvent.STAGE_IDLE, governanceRecord);
            }
        }
    }

    /**
     * With two or more records the order comes from the flat forest of the root of the first
     * record the set yields, and only records found in that forest are kept. A single record or an
     * empty set is returned as is.
     */
    private List<GovernanceRecord> sortRecordsAccordingTreeOrder(Set<GovernanceRecord> newRecords) {
        List<GovernanceRecord> sortedRecords = new ArrayList<GovernanceRecord>();
        if (newRecords.size() > 1) {
            Uuid rootArtifactUuid = newRecords.iterator().next().getRootArtifactUuid();
            for (GovernanceRecord record : getGovernanceFlatForest(rootArtifactUuid)) {
                if (newRecords.contains(record)) {
                    sortedRecords.add(record);
                }
            }
        } else {
            sortedRecords.addAll(newRecords);
        }
        return sortedRecords;
    }

    /**
     * Test if need to create runtime data for current state after changing of Governance process.
     *
     * @see GovernanceApi#needCreateRuntimeData(com.hp.systinet.platform.lifecycle.GovernanceRecord)
     */
    public boolean needCreateRuntimeData(GovernanceRecord governanceRecord) {
        // Looks up the record's current state in its process; true only for a non-null, non-empty
        // set of state data.
        GovernanceProcess process = processDao.getProcess(governanceRecord.getProcessId());
        GovernanceState currentState = process.getState(governanceRecord.getState());
        return (currentState.getStateData() != null && (currentState.getStateData().size()> 0));
    }

    /**
     * @see GovernanceApi#createNewOrGetGovernanceRecord(com.hp.systinet.repository.sdm.properties.Uuid)
     */
    public GovernanceRecord createNewOrGetGovernanceRecord(Uuid artifactUuid) {
        // Never returns null for a valid uuid: a missing record becomes a new, unsaved
        // GovernanceRecord. A null uuid is rejected with IllegalArgumentException before any
        // lookup.
        if (artifactUuid == null) {
            throw new IllegalArgumentException(new L10nLifecycle("not_null_argument_required").getString());
        }
        GovernanceRecord record = lifecycleDao.getGovernanceRecord(artifactUuid);
        if (record == null) {
            record = new GovernanceRecord();
        }
        return record;
    }

    /**
     * @see GovernanceApi#checkGovernedAndNotInTransition(com.hp.systinet.repository.sdm.properties.Uuid)
     */
    public void checkGovernedAndNotInTransition(Uuid artifactUuid) {
        // Both checks throw LifecycleException with different messages: first for a missing or
        // ungoverned record, then for a record still in transition.
        GovernanceRecord record = lifecycleDao.getGovernanceRecord(artifactUuid);

        // check record exist
        if (record == null || !record.isGoverned()) {
            throw new LifecycleException(new L10nLifecycle("not_governed_artifact"));
        }

        // check record is not in transition
        if (record.getInTransition()) {
            throw new LifecycleException(new L10nLifecycle("cannot_proceed_governance_record_is_in_transition"));
        }
    }

    /**
     * @see GovernanceApi#getAllRuntimeData(com.hp.systinet.repository.sdm.properties.Uuid)
     */
    public List<RuntimeData> getAllRuntimeData(Uuid artifactUuid) {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting all runtime data for governance record with artifact uuid " +
                    artifactUuid + ".");
        }
        return lifecycleDao.getAllRuntimeData(artifactUuid);
    }

    /**
     * @see GovernanceApi#getHistoryData(com.hp.systinet.repository.sdm.properties.Uuid)
     */
    public List<GovernanceHistoryRecord> getHistoryData(Uuid artifactUuid) {
        // The record is fetched first, so a missing record yields an empty list; the history query
        // then uses the record's artifact uuid.
        GovernanceRecord record = lifecycleDao.getGovernanceRecord(artifactUuid);
        if (logger.isDebugEnabled()) {
            logger.debug("Getting all history data for governance record " + record + ".");
        }
        if (record == null) {
            return new ArrayList<GovernanceHistoryRecord>();
        }
        return lifecycleDao.getHistoryData(record.getArtifactUuid(), false, GovernanceHistoryRecord.class, null, true);
    }

    /**
     * @see GovernanceApi#getRuntimeDataEntity(com.hp.systinet.repository.sdm.properties.Uuid, Class)
     */
    public <T extends RuntimeData> T getRuntimeDataEntity(Uuid baseUuid, Class<T> clazz) {
        if (logger.isDebugEnabled()) {
            logger.debug("Get runtime for uuid " + baseUuid + ".");
        }
        return lifecycleDao.getRuntimeData(baseUuid, clazz);
    }

    /**
     * @see GovernanceApi#getHistoryDataEntity(com.hp.systinet.repository.sdm.properties.Uuid)
     */
    public GovernanceHistoryRecord getHistoryDataEntity(Uuid baseUuid) {
        if (logger.isDebugEnabled()) {
            logger.debug("Get runtime for uuid " + baseUuid + ".");
        }
        return lifecycleDao.getHistoryData(baseUuid, GovernanceHistoryRecord.class);
    }

    /**
     * @see GovernanceApi#isValidationRunning(java.util.List)
     */
    public boolean isValidationRunning(List<Long> ids) {
        // True as soon as any loaded validation data item reports a running validation; an empty
        // id list gives false.
        List<ValidationRuntimeData> datas = lifecycleDao.getRuntimeData(ids, ValidationRuntimeData.class);
        for (int i = 0; i < datas.size(); i++) {
            ValidationRuntimeData vrtd = datas.get(i);
            if (vrtd.isValidationRunning())
                return true;
        }
        return false;
    }

    public void setIgnoredRelationTypes(List<String> ignoredRelationTypes) {
        this.ignoredRelationTypes = ignoredRelationTypes;
    }

      /**
     * @see GovernancePrivateApi#getGovernanceTreeRecords(java.util.Set)
     */
    public Map<Uuid, GovernanceTreeRecord> getGovernanceTreeRecords(Set<Uuid> uuids) {
        // Each flat forest built for one uuid fills the cache with every record of that forest, so
        // later uuids from the same tree need no further lookups. Example: for uuids A and B in
        // one tree, the forest is built once, for A. A uuid that is still missing from the cache
        // after its forest is built maps to null.
        Map<Uuid, GovernanceTreeRecord> results = new HashMap<Uuid, GovernanceTreeRecord>();
        Map<Uuid, GovernanceTreeRecord> cache = new HashMap<Uuid, GovernanceTreeRecord>();
        for (Uuid uuid : uuids) {
            if (!cache.containsKey(uuid)) {
                for (GovernanceTreeRecord treeRecord : getGovernanceTreeFlatForest(uuid)) {
                    cache.put(treeRecord.getArtifactUuid(), treeRecord);
                }
            }
            results.put(uuid, cache.get(uuid));
        }
        return results;
    }

    /**
     * @see GovernancePrivateApi#changeParent(com.hp.systinet.repository.sdm.properties.Uuid, com.hp.systinet.repository.sdm.properties.Uuid)
     */
    public boolean changeParent(Uuid child, Uuid parent) {
        // Both artifacts must be governed, checked with Validate, which throws
        // IllegalArgumentException. A move between different trees is refused with false; within
        // one tree only the child's parent uuid changes and is saved.
        Validate.notNull(child, "Child uuid must not be null.");
        Validate.notNull(parent, "Parent uuid must not be null.");
        Validate.isTrue(lifecycleDao.isArtifactGoverned(child), "Child's artifact must be governed.");
        Validate.isTrue(lifecycleDao.isArtifactGoverned(parent), "Parent's artifact must be governed.");

        GovernanceRecord childRecord = getGovernanceRecord(child);
        GovernanceRecord parentRecord = getGovernanceRecord(parent);
        if (!parentRecord.getRootArtifactUuid().equals(childRecord.getRootArtifactUuid())) {
            return false;
        }
        childRecord.setParentArtifactUuid(parent);
        lifecycleDao.saveOrUpdateGovernanceRecord(childRecord);
        return true;
    }

    /**
     * @see GovernancePrivateApi#resetManualTaskData(com.hp.systinet.platform.lifecycle.GovernanceRecord)
     */
    public void resetManualTaskData(GovernanceRecord record) {
        // Only manual task data of the current state are reset: approval date and approver are
        // cleared, both promotion flags are set to false, and each item is saved on its own.
        List<ManualTaskData> manualTaskData = lifecycleDao.getRuntimeData(record.getArtifactUuid(),
                record.getState(), ManualTaskData.class);
        for (ManualTaskData mtd: manualTaskData) {
            mtd.setApprovalDate(null);
            mtd.setApproverUserName(null);
            mtd.setCanStartPromotion(false);
            mtd.setCanPromote(false);
            lifecycleDao.saveOrUpdateGovernanceData(mtd);
        }
    }

    /**
     * @see GovernancePrivateApi#getArtifactsChildren(com.hp.systinet.repository.sdm.properties.Uuid)
     */
    public List<Uuid> getArtifactsChildren(Uuid artifactUuid) {
        if (logger.isDebugEnabled()) {
            logger.debug("Get children for uuid " + artifactUuid + ".");
        }
        Validate.notNull(artifactUuid, "Artifact uuid must not be null.");
        List<Uuid> childrenUuids = lifecycleDao.getArtifactsChildren(artifactUuid);
        if (logger.isDebugEnabled()) {
            logger.debug("Found children " + childrenUuids + ".");
        }
        return childrenUuids;
    }

    /**
     * @see GovernancePrivateApi#getCurrentAndLastApprovedStageForArtifacts(java.util.List)
     */
    public Map<Uuid, Pair<Category, Category>> getCurrentAndLastApprovedStageForArtifacts(List<Uuid> artifactUuidList) {
        return lifecycleDao.getCurrentAndLastApprovedStageForArtifacts(artifactUuidList);
    }

    /**
     * @see GovernanceApi#getRuntimeData(Uuid, Category, Class)
     */
    public <T extends RuntimeData> List<T> getRuntimeData(Uuid artifactUuid, Category state, Class<T> clazz) {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting state related " + clazz + " data for artifact " + artifactUuid + " and state " + state + ".");
        }
        return lifecycleDao.getRuntimeData(artifactUuid, state, clazz);
    }

    /**
     * Returns governed artifacts.
     * @param pagination        Pagination object.
     * @param order             Sort order.
     * @param hibernateQueryFilter       Filter object.
     * @return Paginated artifact base data.
     */
    public PaginatedResult<Map<String, Object>> findMyGovernedArtifacts(Pagination pagination, Order order, HibernateQueryFilter hibernateQueryFilter) {
        return lifecycleDao.findMyGovernedArtifacts(pagination, order, hibernateQueryFilter);
    }

    /**
     * Returns governed artifacts that use the given process.
     * @param pagination        Pagination object.
     * @param order             Sort order.
     * @param hibernateQueryFilter       Filter object.
     * @param processId         Id of process that is used by returned artifacts.
     * @return Paginated artifact base data.
     */
    public PaginatedResult<Map<String, Object>> findGovernedArtifactsForProcess(Pagination pagination, Order order, HibernateQueryFilter hibernateQueryFilter, Long processId) {
        return lifecycleDao.findGovernedArtifactsForProcess(pagination, order, hibernateQueryFilter, processId);
    }

    /**
     * Unlike getGovernanceRecordsForTreeByRoot, the DAO query starts from any artifact of the
     * tree; duplicates collapse in the HashSet.
     */
    public Set<GovernanceRecord> getGovernanceRecordsForTreeByArtifact(Uuid artifactUuid) {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting all records for tree in which [" + artifactUuid + "] is contained.");
        }
        Set<GovernanceRecord> records = new HashSet<GovernanceRecord>();
        records.addAll(lifecycleDao.getGovernanceRecordsForTree(artifactUuid));
        if (logger.isDebugEnabled()) {
            logger.debug("There are " + records.size() + " records.");
        }
        return records;
    }

    public Set<Uuid> getArtifactUuidsForTree(Uuid rootArtifactUuid) {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting all artifact uuids for tree defined by root [" + rootArtifactUuid + "].");
        }
        Set<Uuid> uuids = lifecycleDao.getArtifactUuidsForTree(rootArtifactUuid);
        if (logger.isDebugEnabled()) {
            logger.debug("There are " + uuids.size() + " records.");
        }
        return uuids;
    }

    /**
     * Computes one status per uuid by index, so the governance record list and the last-approval
     * list from the DAO are read at the same position as the uuid, with null for gaps. Trees
     * changed since their last approval are looked up once for all distinct roots.
     */
    public List<LifecycleStatus>  getLifecycleArtifactStatus(List<Uuid> uuids) {
        List<GovernanceRecord> govRecords = lifecycleDao.getGovernanceRecord(uuids);
        List<ApprovalHistoryRecord> histData = lifecycleDao.getLastApprovalHistoryData(uuids, null);
        Set<Uuid> rootuuids = new HashSet<Uuid>();
        for (GovernanceRecord gr : govRecords) {
            if (gr != null && !rootuuids.contains(gr.getRootArtifactUuid())) {
                rootuuids.add(gr.getRootArtifactUuid());
            }
        }
        List<Uuid> gtChanged = lifecycleDao.treeChangedSinceLastApprove(rootuuids);
        List<LifecycleStatus> statuses = new ArrayList<LifecycleStatus>(uuids.size());
        for (int i = 0; i < uuids.size(); i++) {
            LifecycleStatus status = null;
            String approvedStage = null;
            GovernanceRecord record = govRecords.get(i);
            // INPROGRESS is the default and stays for uuids without a record, for records whose
            // tree changed, and for approvals that were neither rejected nor approved.
            status = LifecycleStatus.INPROGRESS;           
            if (record != null) {
                if (record.getLastApprovedState() != null) {
                    approvedStage = record.getLastApprovedState().getName();
                }
                if (record.getInTransition()) {
                    status = LifecycleStatus.VOTING;
                }  else {
                    ApprovalHistoryRecord historyRecord = histData.get(i);
                    // A past approval counts only when the tree is unchanged since the last
                    // approval and either the last approved stage equals the current stage, or the
                    // last approval was rejected, or no stage was ever approved but an approval
                    // record exists. Example: approved stage Test, current stage Prod, last
                    // approval APPROVED: INPROGRESS is kept.
                    if (!gtChanged.contains(record.getRootArtifactUuid())
                            && ( (approvedStage != null && (approvedStage.equals(record.getState().getName())
                            || (historyRecord != null && historyRecord.getStatus() == ApprovalHistoryRecord.ApprovalStatus.REJECTED)))
                            || (approvedStage == null && historyRecord != null)))
                    {
                        ApprovalStatus aprStat = historyRecord == null ? null : historyRecord.getStatus();
                        if ( aprStat == ApprovalStatus.REJECTED) {
                            status = LifecycleStatus.REJECTED;
                            // getFailedPromotionReasons also yields a ValidationPromotionProblem
                            // when no reason is stored, so a rejection without a recorded reason
                            // is reported as FAILED.
                            if (getFailedPromotionReasons(record.getRootArtifactUuid(), historyRecord) instanceof ValidationPromotionProblem) {
                                status = LifecycleStatus.FAILED;
                            }
                        } else if (aprStat == ApprovalStatus.APPROVED) {
                            status = LifecycleStatus.APPROVED;
                        }
                    }
                }
            }
            statuses.add(status);
        }
        return statuses;
    }

    /**
     * Puts every record of the artifact's tree that is not in transition back to INPROGRESS;
     * records in transition keep their status. Nothing happens for an artifact with no record.
     */
    public void setLifecycleArtifactStatusOnRevChanged(@NotNull Uuid uuid) {
        GovernanceRecord govRecord = lifecycleDao.getGovernanceRecord(uuid);
        if (govRecord != null) {
            List<GovernanceRecord> list = lifecycleDao.getGovernanceRecords(govRecord.getRootArtifactUuid());
            for (GovernanceRecord governanceRecord : list) {
                if (!governanceRecord.getInTransition()) {
                    governanceRecord.setLifecycleStatus(LifecycleStatus.INPROGRESS);
                }
            }
        }
    }

    /**
     * A null revision gives the stages of the current history, with the live record's status on
     * the last stage.
     */
    public List<StageData> getVisitedStages(Uuid artifactUuid) {
        return getRevisionStages(artifactUuid, null);
    }

    /**
     * Groups the sorted history into stages: a next-state record opens a stage when its state
     * differs from the previous one, and later approval records other than MANAGED join it and set
     * its status. With a revision, the historical artifact revision is looked up first.
     */
    public List<StageData> getRevisionStages(@NotNull Uuid artifactUuid, Integer revision) {
        List<StageData> list = new ArrayList<StageData>();
        GovernanceProcessHistoryRecord phr = lifecycleDao.getValidHistoryRecord(artifactUuid, new Date(), GovernanceProcessHistoryRecord.class);
        ArtifactBase art = null;
        if (revision != null) {
            FindCommand fc=new FindCommand("artifactBase");
            PropertyFilter propertyFilter = new PropertyFilter("_uuid", artifactUuid);
            fc.setFilter(propertyFilter.combineAnd(new PropertyFilter("_revision", revision)));
            fc.setHistorical(true);
            List<ArtifactBase> lst = repository.findArtifacts(fc);
            if (lst.size() > 0) {
                art = lst.get(0);
            }
        }
        // No stages are returned for an artifact without a process history record valid now, or
        // for a revision that was not found.
        if (phr != null && (revision == null || art != null)) {
            List<GovernanceHistoryRecord> recList = getHistoryRecords(phr.getArtifactUuid(), revision);
            List<Long> ids = null;
            Category lastStage = null;
            GovernanceHistoryRecord lastRecord = null;
            LifecycleStatus lastStatus = LifecycleStatus.INPROGRESS;
            for (GovernanceHistoryRecord ghr : recList) {
                if (ghr instanceof NextStateHistoryRecord) {
                    if (lastStage == null || !((NextStateHistoryRecord)ghr).getState().equals(lastStage)) {
                        // The finished stage is emitted when the next one starts, unless
                        // canAddStage rules it out for the requested revision.
                        if (lastRecord != null && canAddStage(revision, art, lastRecord)) {
                            StageData sd = new StageData(ids, lastStatus, lastStage);
                            list.add(sd);
                        }
                        ids = new ArrayList<Long>();
                        ids.add(ghr.getId());
                    }
                    lastStage = ((NextStateHistoryRecord)ghr).getState();
                    lastStatus = LifecycleStatus.INPROGRESS;
                    lastRecord = ghr;
                } else {
                    if (((ApprovalHistoryRecord)ghr).getStatus() != ApprovalStatus.MANAGED) {
                        ids.add(ghr.getId());
                        lastRecord = ghr;
                        lastStatus = ((ApprovalHistoryRecord)ghr).getLifecycleStatus();
                    }
                }
            }
            // The last open stage is emitted after the loop. Without a revision its status is the
            // live record's lifecycle status, or null if there is no record; with a revision it is
            // the status of the last approval in that stage.
            if (canAddStage(revision, art, lastRecord)) {
                GovernanceRecord gr = lifecycleDao.getGovernanceRecord(artifactUuid);
                LifecycleStatus status = gr != null ? gr.getLifecycleStatus() : null;
                if (revision != null) {
                status = lastStatus;
                }
                StageData sd = new StageData(ids, status, lastStage);
                list.add(sd);
            }
        }
        return list;
    }

    /**
     * Rejects a stage only in revision views, when the stage's last record is a next-state record
     * whose start is later than the revision's timestamp-to.
     */
    private boolean canAddStage(Integer revision, ArtifactBase art, GovernanceHistoryRecord lastRecord) {
        boolean canAdd = true;
        if (revision != null && lastRecord instanceof NextStateHistoryRecord
                && lastRecord.getValidFrom().compareTo(art.get_revisionTimestampTo()) > 0) {
            canAdd = false;
        }
        return canAdd;
    }

    /**
     * Order matters: next-state records without a start are dropped, the rest are sorted with
     * GovernanceHistoryRecordComparator and cut to the current process by
     * getCurrentProcessRecords, and for a revision, approvals of later revisions are removed.
     */
    private List<GovernanceHistoryRecord> getHistoryRecords(Uuid artifactUuid, Integer revision) {
        List<GovernanceHistoryRecord> recList = getHistoryData(artifactUuid);
        removeNullRecords(recList);
        Collections.sort(recList, new GovernanceHistoryRecordComparator());
        getCurrentProcessRecords(recList);
        if (revision != null) {
            removeNewerRevisionRecords(recList, revision);
        }
        return recList;
        
    }

    public LifecycleDetail getLifecycleDetail(@NotNull Long historyRecordId) {
        return getLifecycleDetail(historyRecordId, null);
    }

    public LifecycleDetail getLifecycleDetail(@NotNull Uuid artifactUuid) {
        return  getLifecycleDetail(null, artifactUuid);
    }

    /**
     * Builds one PolicyInfo per technical policy from the validation runtime data of the
     * governance tree for the given promotion uuid, which may be null. Artifact SDM names are
     * looked up under the admin context and become the policy's artifact types.
     */
    private Set<PolicyInfo> getPolicyInfoSet(Uuid artifactUuid, Uuid promUuid) {
        Set<PolicyInfo> retval = new HashSet<PolicyInfo>();
        Map<Uuid, Set<ValidationRuntimeData>> map = lifecycleDao.getRuntimeDataForGovernanceTree(artifactUuid, promUuid, ValidationRuntimeData.class);
        Map<Uuid, Set<ValidationRuntimeData>> policy2Validation = new HashMap<Uuid, Set<ValidationRuntimeData>>();
        Map<Uuid, String> artUuid2SdmName = new HashMap<Uuid, String>();
        List<ValidationRuntimeData> tmpVRD = new ArrayList<ValidationRuntimeData>();
        Map<Uuid, ValidationRuntimeData> polUuid2Policy = new HashMap<Uuid, ValidationRuntimeData>();
        PolicyInfo pi = null;
        com.hp.systinet.security.SecurityManager securityManager = SecurityManagerImpl.instance();
        securityManager.pushSecurityContext(ADMIN_SECURITY_CONTEXT);

        try {
            for (Uuid uuid : map.keySet()) {
                FindCommand fc=new FindCommand("artifactBase");
                PropertyFilter propertyFilter = new PropertyFilter("_uuid", uuid);
                fc.setFilter(propertyFilter);
                List<ArtifactBase> lst = repository.findArtifacts(fc);
                ArtifactBase art = null;
                if (lst.size() > 0) {
                    art = lst.get(0);
                    artUuid2SdmName.put(uuid, art.get_artifactSdmName());
                }
            }
        } finally {
            securityManager.popSecurityContext();
        }
        for (Uuid uuid : map.keySet()) {
            // Data are grouped by technical policy uuid; the first item seen for a policy is kept
            // as its representative and collected in tmpVRD for name resolution.
            Iterator<ValidationRuntimeData> iterator = map.get(uuid).iterator();
            while (iterator.hasNext()) {
                ValidationRuntimeData vrtd = iterator.next();
                Set<ValidationRuntimeData> validation = policy2Validation.get(vrtd.getTechnicalPolicyUuid());
                if (validation == null) {
                    tmpVRD.add(vrtd);
                    polUuid2Policy.put(vrtd.getTechnicalPolicyUuid(), vrtd);
                    validation = new HashSet<ValidationRuntimeData>();
                    policy2Validation.put(vrtd.getTechnicalPolicyUuid(), validation);
                }
                validation.add(vrtd);
            }
        }
        // policy names may have changed, resolve the current ones
        validationApi.resolvePolicyNames(tmpVRD);
        // The status loop gives ERROR precedence over NOT_COMPLIANT, and NOT_COMPLIANT over
        // COMPLIANT, whatever the set order: ERROR always overwrites and latches, NOT_COMPLIANT
        // latches only if nothing has latched yet, and COMPLIANT or NOT_APPLICABLE set COMPLIANT
        // only while unlatched. Example: COMPLIANT, NOT_COMPLIANT and ERROR give ERROR; if only
        // other statuses occur, the result stays UNKNOWN.
        for (Uuid techPolicyUuid : policy2Validation.keySet()) {
            Set<ValidationRuntimeData> datas = policy2Validation.get(techPolicyUuid);
            HashSet<String> artTypes = new HashSet<String>();
            ResultCode resultCode = ResultCode.UNKNOWN;
            boolean resultCodeResolved = false;
            boolean running = false;
            HashSet<Uuid> validationUuids = new HashSet<Uuid>();
            for (ValidationRuntimeData runtimeData : datas) {
                artTypes.add(artUuid2SdmName.get(runtimeData.getGovernanceRecord().getArtifactUuid()));
                // Each data item contributes its current validation uuid, or its last one when no
                // validation is current.
                validationUuids.add(runtimeData.getValidationUuid() != null ? runtimeData.getValidationUuid() : runtimeData.getLastValidationUuid());
                if (runtimeData.getLastValidationStatusAsEnum() == ResultCode.NOT_COMPLIANT &&
                        ! resultCodeResolved) {
                    resultCode = runtimeData.getLastValidationStatusAsEnum();
                    resultCodeResolved = true;
                } else if ((runtimeData.getLastValidationStatusAsEnum() == ResultCode.COMPLIANT ||
                     runtimeData.getLastValidationStatusAsEnum() == ResultCode.NOT_APPLICABLE) && !resultCodeResolved) {
                    resultCode = ResultCode.COMPLIANT;
                } else if (runtimeData.getLastValidationStatusAsEnum() == ResultCode.ERROR) {
                    resultCode = runtimeData.getLastValidationStatusAsEnum();
                    resultCodeResolved = true;
                }
                if (runtimeData.isValidationRunning())
                    running = true;
            }
            ValidationRuntimeData pvrd = polUuid2Policy.get(techPolicyUuid);
            // Name and description come from the representative item after resolvePolicyNames;
            // required is taken from whichever item the set yields first.
            TechnicalPolicyBean policyBean = new TechnicalPolicyBean(techPolicyUuid, pvrd.getPolicyName(), pvrd.getPolicyDescription(), null);
            pi = new PolicyInfo(policyBean, artTypes, resultCode, validationUuids);
            pi.setRuntimeData(datas);
            pi.setRunning(running);
            if (datas.iterator().hasNext())
                pi.setRequired(datas.iterator().next().getRequired());
            retval.add(pi);
        }

        return retval;
    }

    /**
     * One argument is used: a history record id gives a past view, otherwise the artifact's
     * current view is built. Only ApprovalHistoryRecord and NextStateHistoryRecord ids are
     * accepted.
     */
    private LifecycleDetail getLifecycleDetail(Long approvalHistoryRecordId, Uuid artifactUuid) {
        List<ApprovalData> list = null;
        LifecycleDetail detail;
        if (approvalHistoryRecordId != null) {
            GovernanceHistoryRecord govHistoryRecord = lifecycleDao.loadApprovalHistoryRecord(approvalHistoryRecordId);
            GovernanceRecord govRecord = lifecycleDao.getGovernanceRecord(govHistoryRecord.getArtifactUuid());
            if (!(govHistoryRecord instanceof ApprovalHistoryRecord) && !(govHistoryRecord instanceof NextStateHistoryRecord)) {
                throw new LifecycleIllegalArgumentException(new L10nLifecycle("lifecycle.getLifecycleHistoryDetail.cast.exception"));
            }
            NextStateHistoryRecord ns = null;
            if (govHistoryRecord instanceof ApprovalHistoryRecord) {
                ApprovalHistoryRecord historyRecord = (ApprovalHistoryRecord)govHistoryRecord;
                // isCurrentStage compares the record's current state with the stage the approval
                // was for.
                boolean isCurrentStage  = govRecord != null && govRecord.getState().equals(historyRecord.getApprovedState());
                List<GovernanceHistoryRecord> recList = getHistoryRecords(historyRecord.getArtifactUuid(), null);
                int i = 0;
                // Finds the approval's index in the trimmed history, then walks back to the
                // next-state record that opened its stage; that record's start becomes
                // stageStarted.
                for (i = 0; i < recList.size() && !recList.get(i).getId().equals(approvalHistoryRecordId); i++) ;
                for (int j = i; j >= 0; j--) {
                    GovernanceHistoryRecord govRec = recList.get(j);
                    if (govRec instanceof NextStateHistoryRecord) {
                        ns = (NextStateHistoryRecord)govRec;
                        break;
                    }
                }
                // Walks forward to the end of the stage to find its last approval. The final
                // LifecycleDetail flag is true only when this approval is the last of its stage
                // and that stage is not the current one. Example: history N1, A1, A2, N2 with the
                // id of A2: the stage started at N1, A2 is last, and the flag is true unless the
                // record's state is that stage.
                int lastInStageIdx = i;
                for (int j = i; j < recList.size(); j++) {
                    GovernanceHistoryRecord govRec = recList.get(j);
                    if (govRec instanceof NextStateHistoryRecord) {
                        break;
                    } else if (govRec instanceof ApprovalHistoryRecord) {
                        lastInStageIdx = j;
                    }
                }
                Date stageStarted = ns == null ? null : ns.getValidFrom();
                detail = new LifecycleDetail(historyRecord.getLifecycleStatus(), historyRecord.getApprovedState(), stageStarted, historyRecord, lastInStageIdx == i && !isCurrentStage);
                // Runtime data for a past approval are read by its promotion uuid, and manual
                // tasks are sorted by their order value.
                list = lifecycleDao.getRuntimeData(historyRecord.getArtifactUuid(), historyRecord.getPromotionUuid(), ApprovalData.class);
                List<ManualTaskData> taskList = lifecycleDao.getRuntimeData(historyRecord.getArtifactUuid(), historyRecord.getPromotionUuid(), ManualTaskData.class);
                Collections.sort(taskList, new Comparator<ManualTaskData>() {
                    public int compare(ManualTaskData o1, ManualTaskData o2) {
                        return o1.getOrder().compareTo(o2.getOrder());
                    }
                });
                detail.getTaskRuntimeData().addAll(taskList);
                detail.getPolicyRuntimeData().addAll(lifecycleDao.getRuntimeData(historyRecord.getArtifactUuid(), historyRecord.getPromotionUuid(), ValidationRuntimeData.class));
                detail.setPolicyInfoSet(getPolicyInfoSet(historyRecord.getArtifactUuid(), historyRecord.getPromotionUuid()));
            } else {
                // A next-state record gives an INPROGRESS detail for that stage, with runtime data
                // read by state.
                ns = (NextStateHistoryRecord)govHistoryRecord;
                boolean isCurrentStage = govRecord != null && govRecord.getState().equals(ns.getState());
                detail = new LifecycleDetail(LifecycleStatus.INPROGRESS, ns.getState(), ns.getValidFrom(), !isCurrentStage);
                list = lifecycleDao.getRuntimeData(ns.getArtifactUuid(), ns.getState(), ApprovalData.class);
                detail.getTaskRuntimeData().addAll(lifecycleDao.getRuntimeData(ns.getArtifactUuid(), ns.getState(), ManualTaskData.class));
                detail.getPolicyRuntimeData().addAll(lifecycleDao.getRuntimeData(ns.getArtifactUuid(), ns.getState(), ValidationRuntimeData.class));
                detail.setPolicyInfoSet(getPolicyInfoSet(ns.getArtifactUuid(), null));
            }
        } else {
            GovernanceRecord gr = getGovernanceRecord(artifactUuid);
            // The current view needs a lifecycle status; a record without one is rejected with
            // LifecycleException.
            if (gr.getLifecycleStatus() == null) {
                throw new LifecycleException(new L10nLifecycle("lifecycle.getLifecycleHistoryDetail.lifecycleStatus"));                                          
            }
            Uuid promUuid;
            // Voting and in-progress artifacts use the record's current promotion uuid; other
            // statuses describe the last approval, whose promotion uuid is used instead. A null
            // promotion uuid falls back to state-keyed runtime data below.
            if (gr.getLifecycleStatus() == LifecycleStatus.VOTING || gr.getLifecycleStatus() == LifecycleStatus.INPROGRESS) {
                promUuid = gr.getPromotionUuid();
                detail = new LifecycleDetail(gr.getLifecycleStatus(), gr.getState(), gr);
            } else {
                ApprovalHistoryRecord histData = lifecycleDao.getLastApprovalHistoryData(artifactUuid, null);
                promUuid = histData.getPromotionUuid();
                detail = new LifecycleDetail(gr.getLifecycleStatus(), gr.getNextStateStarted(), histData);
            }

            if (promUuid != null) {
                list = lifecycleDao.getRuntimeData(artifactUuid, promUuid, ApprovalData.class);
                detail.getTaskRuntimeData().addAll(lifecycleDao.getRuntimeData(artifactUuid, promUuid, ManualTaskData.class));
                detail.getPolicyRuntimeData().addAll(lifecycleDao.getRuntimeData(artifactUuid, promUuid, ValidationRuntimeData.class));
                detail.setPolicyInfoSet(getPolicyInfoSet(artifactUuid, promUuid));
            } else {
                list = getRuntimeData(artifactUuid, gr.getState(), ApprovalData.class);
                detail.getTaskRuntimeData().addAll(getRuntimeData(artifactUuid, gr.getState(), ManualTaskData.class));
                detail.getPolicyRuntimeData().addAll(getRuntimeData(artifactUuid, gr.getState(), ValidationRuntimeData.class));
                detail.setPolicyInfoSet(getPolicyInfoSet(artifactUuid, null));
            }
        }
        // Approver data are attached only when exactly one ApprovalData item was found; none or
        // several leave it null.
        if (list != null && list.size() == 1) {
            detail.setApproverRuntimeData(list.get(0));
        } else {
            detail.setApproverRuntimeData(null);
        }
        return detail;
    }

    /**
     * Turns the trimmed history into display items. Each next-state record after the first adds a
     * moved item under the previous stage, dated at the move, before the entered item for the new
     * stage. Example: N(Dev), an approval, N(Test) gives entered Dev, the approval, moved to Test
     * under Dev, entered Test.
     */
    public List<HistoryRecordItem> getHistoryRecordItems(Uuid artifactUuid) {
        List<HistoryRecordItem> list = new ArrayList<HistoryRecordItem>();
        GovernanceProcessHistoryRecord phr = lifecycleDao.getValidHistoryRecord(artifactUuid, new Date(), GovernanceProcessHistoryRecord.class);
        if (phr != null) {
            List<GovernanceHistoryRecord> recList = getHistoryRecords(artifactUuid, null);
            Category lastStage = null;
            boolean first = true;
            for (GovernanceHistoryRecord ghr : recList) {
                String summary = "";
                LifecycleStatus stat;
                Long id;
                if (ghr instanceof NextStateHistoryRecord) {
                    stat = null;
                    id = null;
                    Category preLastStage = lastStage;
                    lastStage = ((NextStateHistoryRecord)ghr).getState();
                    summary = new L10nLifecycle("stage.status.sumary.entered").getString();
                    if (!first) {
                        HistoryRecordItem hri = new HistoryRecordItem(preLastStage,
                                new L10nLifecycle("stage.status.sumary.moved").arg(lastStage.getName()).toString(),
                                ghr.getValidFrom(),
                                null,
                                null);
                        list.add(hri);
                    }
                    first = false;
                } else {
                    // MANAGED approvals are left out of the list entirely.
                    boolean managed = ((ApprovalHistoryRecord)ghr).getStatus() == ApprovalHistoryRecord.ApprovalStatus.MANAGED;
                    if (managed) {
                        continue;
                    }
                    stat = ((ApprovalHistoryRecord)ghr).getLifecycleStatus();
                    // Only statuses with an ordinal below 3 get a summary key built from the
                    // lower-case status name; a CANCELLED approval always uses the cancelled
                    // summary.
                    if (stat.ordinal() < 3) {
                        summary = new L10nLifecycle("stage.status.sumary." + stat.name().toLowerCase()).getString();
                    }
                    if (((ApprovalHistoryRecord)ghr).getStatus() == ApprovalHistoryRecord.ApprovalStatus.CANCELLED) {
                        summary = new L10nLifecycle("stage.status.sumary.cancelled").getString();
                    }
                    id = ghr.getId();
                }
                HistoryRecordItem hri = new HistoryRecordItem(lastStage, summary, ghr.getValidFrom(),
                        id,
                        stat);
                list.add(hri);
            }
        }
        return list;
    }

    /**
     * Fills the approval record's lifecycle status from its approval status through
     * approval2LifecycleStatus; nothing is saved here.
     */
    public void migrate(ApprovalHistoryRecord ahr) {
        ahr.setLifecycleStatus(approval2LifecycleStatus(ahr));
    }

    /**
     * Recomputes a record's status with the same rules as getLifecycleArtifactStatus, for a single
     * uuid.
     */
    public void migrate(GovernanceRecord gr) {
        gr.setLifecycleStatus(getLifecycleArtifactStatus(Collections.singletonList(gr.getArtifactUuid())).get(0));
    }

    /**
     * Derives the stage value from the name: trimmed, split on whitespace, joined without it,
     * lower-cased, then prefixed with the taxonomy key and a colon. Example: ' User Acceptance '
     * becomes the name 'User Acceptance' and a value ending in ':useracceptance'. The full value,
     * prefix included, is capped at 255 characters.
     */
    public Category addLifecycleStage(String stageName) {
        List<Category> categories = taxonomyService.getFlatCategoryList(LIFECYCLE_STAGES_TAXONOMY_KEY);
        stageName = stageName.trim();
        String [] strings = stageName.split("\\s");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strings.length; i++) {
            sb.append(strings[i]);
        }
        String stageValue = LIFECYCLE_STAGES_TAXONOMY_KEY + ":" + sb.toString().toLowerCase();
        if (stageValue.length() > 255) {
            throw new LifecycleIllegalArgumentException(new L10nLifecycle("lifecycle.stage.exceeds"));
        }
        // The blank check runs after the length check; a name made only of whitespace leaves an
        // empty joined string and is rejected here.
        if (sb.toString().equals("")) {
            throw new LifecycleIllegalArgumentException(new L10nLifecycle("lifecycle.stage.blank"));
        }
        // A stage is refused if an existing category matches by name ignoring case or by the
        // derived value, so 'User Acceptance' and 'UserAcceptance' clash through their shared
        // value.
        for (Category category : categories) {
            if (category.getName().toLowerCase().equals(stageName.toLowerCase())) {
                throw new LifecycleIllegalArgumentException(new L10nLifecycle("lifecycle.stage.exists", new Object[] {stageName}));
            }
            if (category.getVal().equals(stageValue)) {
                throw new LifecycleIllegalArgumentException(new L10nLifecycle("lifecycle.stage.exists", new Object[] {stageName}));
            }
        }
        Uuid uuid = taxonomyService.getTaxonomyArtifactUuid(LIFECYCLE_STAGES_TAXONOMY_KEY);
        TaxonomyArtifact lifStages = (TaxonomyArtifact)repository.getArtifact(uuid);
        ArtifactData data = repository.getArtifactData(uuid);
        // External entities and external DTD loading are switched off before the builder is
        // created. The node after the first child of the first categories element is deep-copied
        // as a template, given the new name and value, enabled, and appended to that element.
        DocumentBuilderFactory validatingFactory = DocumentBuilderFactory.newInstance();
        validatingFactory.setNamespaceAware(true);
        InputStream taxonomyData = null;
        try {
            // do not resolve external entities or DTDs
            validatingFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            validatingFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            validatingFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = validatingFactory.newDocumentBuilder();
            Document document = builder.parse(data.getInputStream());
            NodeList list = document.getElementsByTagName("categories");
            Element elm = (Element)list.item(0).getChildNodes().item(0).getNextSibling();
            Element element = (Element) elm.cloneNode(true);
            element.setAttribute("disabled", "false");
            element.setAttribute("keyName",stageName);
            element.setAttribute("keyValue", stageValue);
            list.item(0).appendChild(element);
            taxonomyData = XMLUtils.domToStream(document);
        } catch (Throwable e) {
            throw new LifecycleException(new L10nLifecycle("lifecycle.getstage.internal.exception"), e);
        }

        com.hp.systinet.security.SecurityManager securityManager = SecurityManagerImpl.instance();
        // The taxonomy update runs under the admin context, whatever the caller's rights.
        securityManager.pushSecurityContext(ADMIN_SECURITY_CONTEXT);
        try {
            taxonomyService.updateTaxonomy(LIFECYCLE_STAGES_TAXONOMY_KEY, taxonomyData);
        } finally {
            securityManager.popSecurityContext();
        }

        // Returns a Category built from the inputs, not one read back from the taxonomy.
        return new Category(LIFECYCLE_STAGES_TAXONOMY_KEY, stageName, stageValue);
    }

    /**
     * Linear scan for a category with exactly this value; null when none matches.
     */
    public Category getLifecycleStage(@NotNull String stageCategoryValue) {
        Validate.notNull(stageCategoryValue);
        List<Category> categories = taxonomyService.getFlatCategoryList(LIFECYCLE_STAGES_TAXONOMY_KEY);
        for (Category category : categories) {
            if (category.getVal().equals(stageCategoryValue)) {
                return category;
            }
        }
        return null;
    }

    /**
     * Drops next-state records that have no start date, before sorting.
     */
    private void removeNullRecords(List<GovernanceHistoryRecord> recList) {
        Iterator<GovernanceHistoryRecord> it = recList.iterator();
        while (it.hasNext()) {
            GovernanceHistoryRecord govRec = it.next();
            if (govRec instanceof NextStateHistoryRecord && govRec.getValidFrom() == null) {
                it.remove();
            }
        }
    }

    /**
     * Removes approvals whose approved revision is later than the requested one; other record
     * kinds stay.
     */
    private void removeNewerRevisionRecords(List<GovernanceHistoryRecord> recList, @NotNull Integer revision) {
        Iterator<GovernanceHistoryRecord> it = recList.iterator();
        while (it.hasNext()) {
            GovernanceHistoryRecord govRec = it.next();
            if (govRec instanceof ApprovalHistoryRecord &&
                    revision < ((ApprovalHistoryRecord)govRec).getApprovedRevision()) {
                it.remove();
            }
        }

    }

    /**
     * Scans from the end for the last two process history records; processChanged is true when
     * they name different processes and false when fewer than two exist. The second overload then
     * trims the list to the current process.
     */
    private void getCurrentProcessRecords(List<GovernanceHistoryRecord> recList) {
        List<GovernanceProcessHistoryRecord> procList = new ArrayList<GovernanceProcessHistoryRecord>();
        boolean processChanged = false;
        for (int i = recList.size() - 1; i >=0; i--) {
            if (recList.get(i) instanceof GovernanceProcessHistoryRecord) {
                procList.add((GovernanceProcessHistoryRecord)recList.get(i));
                if (procList.size() > 1) {
                    processChanged = !procList.get(0).getProcessUuid().equals(procList.get(1).getProcessUuid());
                    break;
                }
            }
        }
        getCurrentProcessRecords(recList, recList.size() - 1, processChanged);
    }

    /**
     * Finds the last process record at or before maxidx and looks at the first approval after it.
     * If that approval is MANAGED and the process did not change, both it and the process record
     * are removed and trimming restarts on the shorter list; with a changed process only the
     * MANAGED approval is removed. Unless a restart happened, everything up to and including the
     * last process record is then removed.
     */
    private void getCurrentProcessRecords(List<GovernanceHistoryRecord> recList, int maxidx, boolean processChanged) {
        int lastProcIdx = -1;
        for (int i = maxidx; i >=0; i--) {
            if (recList.get(i) instanceof GovernanceProcessHistoryRecord) {
                lastProcIdx = i;
                break;
            }
        }
        boolean foundManaged = false;
        for (int i = lastProcIdx; lastProcIdx > -1 && i <= maxidx; i++) {
            GovernanceHistoryRecord ahr = recList.get(i);
            if (!(ahr instanceof ApprovalHistoryRecord)) {
                continue;
            }
            if (((ApprovalHistoryRecord)ahr).getStatus() == ApprovalStatus.MANAGED) {
                if (!processChanged) {
                    // Removing lastProcIdx first shifts later records left by one, so the MANAGED
                    // approval is then at i - 1. Example: P1, N1, A1, P2 (same process), M, N2
                    // becomes P1, N1, A1, N2, and the restart trims it to N1, A1, N2.
                    recList.remove(lastProcIdx);
                    recList.remove(i - 1);
                    getCurrentProcessRecords(recList);
                    foundManaged = true;
                } else {
                   recList.remove(i); 
                }
            }
            break;
        }
        // Without any process record lastProcIdx is -1, and the loop below removes nothing.
        if (!foundManaged) {
            int i = 0;
            for (Iterator<GovernanceHistoryRecord> it = recList.iterator(); it.hasNext(); i++) {
                it.next();
                if (i > lastProcIdx) {
                    break;
                }
                it.remove();
            }
        }
    }

    /**
     * Null and next-state records give INPROGRESS, APPROVED gives APPROVED, REJECTED gives
     * REJECTED or FAILED depending on getFailedPromotionReasons, and CANCELLED, MANAGED and
     * UNKNOWN give INPROGRESS.
     */
    private LifecycleStatus approval2LifecycleStatus(GovernanceHistoryRecord record) {
        if (record == null) {
            return LifecycleStatus.INPROGRESS;
        }
        LifecycleStatus stat;
        if (record instanceof NextStateHistoryRecord) {
            stat = LifecycleStatus.INPROGRESS;
        } else {
            ApprovalHistoryRecord.ApprovalStatus status = ((ApprovalHistoryRecord)record).getStatus();
            switch (status) {
                case APPROVED:
                    stat = LifecycleStatus.APPROVED;
                    break;
                case REJECTED:
                    stat = LifecycleStatus.REJECTED;
                    if (getFailedPromotionReasons(record.getRootArtifactUuid(), (ApprovalHistoryRecord)record) instanceof ValidationPromotionProblem) {
                        stat = LifecycleStatus.FAILED;
                    }
                    break;
                case CANCELLED:
                case MANAGED:                    
                case UNKNOWN:
                    stat = LifecycleStatus.INPROGRESS;
                    break;
                default:
                    assert(false);
                    stat = LifecycleStatus.INPROGRESS;
            }
        }
        return stat;
    }

    /**
     * Carries runtime data from the old promotion into the current state: each old item is
     * replicated when canReplicate accepts it against the current definition with the same stage
     * uuid, which may be null if that definition is gone. Definitions still without data then get
     * fresh data if they are state data and canCreateRuntimeData allows it.
     */
    public void replicateRuntimeData(GovernanceRecord record, GovernanceState currentState, Uuid oldPromotionUuid) {
        List<RuntimeData> historyRd = lifecycleDao.getRuntimeData(record.getArtifactUuid(), oldPromotionUuid, RuntimeData.class);
        Map<Uuid, StateDefinitionData> stateData = getUuidsStateDefinitionData(currentState.getStateData());
        Set<Uuid> alreadyCreatedDefinitions = new HashSet<Uuid>();
        for (RuntimeData oneRd : historyRd) {
            StateDefinitionData definitionData = stateData.get(oneRd.getStageDataUuid());
            if (oneRd.canReplicate(definitionData)) {
                RuntimeData newRd = oneRd.replicate();
                // replicate may return null; such items are neither saved nor counted as created.
                if (newRd != null) {
                    lifecycleDao.saveOrUpdateGovernanceData(newRd);
                    alreadyCreatedDefinitions.add(newRd.getStageDataUuid());
                }
            }
        }
        for (StateDefinitionData oneSd : stateData.values()) {
            if (!alreadyCreatedDefinitions.contains(oneSd.getBaseUuid()) && oneSd.isStateData() && canCreateRuntimeData(record, oneSd)) {
                RuntimeData newRd = oneSd.createData(record);
                lifecycleDao.saveOrUpdateGovernanceData(newRd);
            }
        }
    }

    /**
     * Indexes definitions by base uuid; a later definition with the same uuid replaces an earlier
     * one.
     */
    private Map<Uuid, StateDefinitionData> getUuidsStateDefinitionData(Set<StateDefinitionData> stateData) {
        Map<Uuid, StateDefinitionData> uuidsAndDefinitionData = new HashMap<Uuid, StateDefinitionData>();
        for (StateDefinitionData data : stateData) {
            uuidsAndDefinitionData.put(data.getBaseUuid(), data);
        }
        return  uuidsAndDefinitionData;
    }

    private PromotionProblem getFailedPromotionReasons(Uuid rootArtifactUuid, ApprovalHistoryRecord hr) {
        return getFailedPromotionReasons(rootArtifactUuid, hr.getPromotionUuid());
    }

    /**
     * A null rejection reason from the DAO is replaced by an empty ValidationPromotionProblem,
     * which callers map to FAILED.
     */
    private PromotionProblem getFailedPromotionReasons(Uuid rootArtifactUuid, Uuid promotionUuid) {
        PromotionProblem reject = promotionInfoDao.handleRejectedReason(rootArtifactUuid, promotionUuid);
        if (reject == null) {
            reject = new ValidationPromotionProblem(null, "", ""); //ValidationPromotionProblem for FAILED status
        }
        return reject;
    }

    /**
     * @see GovernanceApi#getRuntimeData(Uuid, Uuid, Class)
     */
    public <T extends RuntimeData> List<T> getRuntimeData(Uuid artifactUuid, Uuid promotionUuid, Class<T> clazz) {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting promotion related " + clazz + " data for artifact " + artifactUuid + " and promotion " + promotionUuid + ".");
        }
        return lifecycleDao.getRuntimeData(artifactUuid, promotionUuid, clazz);
    }

    /**
     * Uses the record's own promotion uuid, or, when it has none, the promotion uuid of the
     * history record the DAO returns for the artifact with -1; null if neither exists.
     */
    public Uuid getCurrentPromotionUuid(GovernanceRecord gr) {
        Uuid promUuid = gr.getPromotionUuid();
        if (promUuid == null) {
            ApprovalHistoryRecord history = lifecycleDao.getLastRevisionHistory(gr.getArtifactUuid(), -1);
            if (history != null) {
                promUuid = history.getPromotionUuid();
            }
        }
        return promUuid;
    }

    /**
     * Only INPROGRESS values are recomputed and saved: the record through
     * getLifecycleArtifactStatus, and each INPROGRESS approval history record from its approval
     * status with the same REJECTED, FAILED and APPROVED rules as approval2LifecycleStatus.
     */
    public void migrateLFCStatus(GovernanceRecord gr, List<GovernanceHistoryRecord> ghrs) {
        if (gr.getLifecycleStatus().equals(LifecycleStatus.INPROGRESS)) {
            gr.setLifecycleStatus(getLifecycleArtifactStatus(Collections.singletonList(gr.getArtifactUuid())).get(0));
            lifecycleDao.saveOrUpdateGovernanceRecord(gr);
        }
        for (GovernanceHistoryRecord ghr : ghrs) {
            if (ghr instanceof ApprovalHistoryRecord
                    && ((ApprovalHistoryRecord) ghr).getLifecycleStatus().equals(LifecycleStatus.INPROGRESS)) {
                ApprovalHistoryRecord appr = (ApprovalHistoryRecord) ghr;
                LifecycleStatus status = LifecycleStatus.INPROGRESS;
                if (appr.getStatus() == ApprovalStatus.REJECTED) {
                    status = LifecycleStatus.REJECTED;
                    if (getFailedPromotionReasons(appr.getRootArtifactUuid(), appr) instanceof ValidationPromotionProblem) {
                        status = LifecycleStatus.FAILED;
                    }
                } else if (appr.getStatus() == ApprovalStatus.APPROVED) {
                    status = LifecycleStatus.APPROVED;
                }
                appr.setLifecycleStatus(status);
                lifecycleDao.saveOrUpdateGovernanceHistoryRecord(appr);
            }
        }
    }
}
