/*
 * Chooses, checks, validates and edits governance processes. A default process for an artifact
 * comes from a one-shot per-thread hint stored by setDefaultProcessForArtifact and read by
 * getDefaultProcessForArtifact; without a matching hint it comes from selector beans, which are
 * loaded lazily from the Spring context and asked in priority order. Other methods check whether a
 * process fits an artifact type or an artifact, check that only one default process exists, and
 * validate next-state links. They also copy state definition data between stages, report the copy
 * result from before/after counts, and build process history records. Most lookups are delegated
 * to ProcessDao and LifecycleDao.
 */
package com.hp.systinet.platform.lifecycle.process;

import com.hp.systinet.audit.Event;
import com.hp.systinet.audit.EventBaseDescriptor;
import com.hp.systinet.audit.EventDispatcher;
import com.hp.systinet.audit.EventFactory;
import com.hp.systinet.audit.EventResult;
import com.hp.systinet.lang.Pair;
import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.dao.selection.StringPropertyFilter;
import com.hp.systinet.persistence.spring.dao.hibernate.HibernateQueryFilter;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.platform.lifecycle.audit.LifecycleProcessEvent;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalArgumentException;
import com.hp.systinet.platform.lifecycle.extensibility.DefaultProcessSelector;
import com.hp.systinet.platform.lifecycle.extensibility.defaultprocess.DefaultProcessSelectorBase;
import com.hp.systinet.platform.lifecycle.extensibility.defaultprocess.DefaultProcessSelectorForArtifact;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceProcessHistoryRecord;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.process.dao.ProcessDao;
import com.hp.systinet.platform.lifecycle.process.domain.StateCopyStatus;
import com.hp.systinet.platform.lifecycle.utils.InheritanceResolver;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.SdmUiLabelResolver;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.systinet.localization.L10n;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Through a Spring proxy, each public method runs in a read-write transaction and joins one that
 * is already open.
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class ProcessApiImpl implements ProcessApi, ProcessPrivateApi,
        ApplicationContextAware {

    /**
     * Used only for the debug trace when a thread-local hint belongs to another artifact.
     */
    private final static Log logger = LogFactory.getLog(ProcessApiImpl.class);

    /**
     * Per-thread one-shot hint pairing an artifact uuid with the process id to use as its default.
     * A null id means the artifact gets no default process, and selectors are not consulted for
     * it.
     */
    private ThreadLocal<Pair<Uuid, Long>> defaultProcesses = new ThreadLocal<Pair<Uuid, Long>>();

    @Autowired
    private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;

    @Autowired
    private InheritanceResolver inheritanceResolver;

    @Autowired
    private RepositoryService repository;

    @Autowired
    private LifecycleDao lifecycleDao;

    @Autowired
    private ProcessDao processDao;

    @Autowired
    private SdmUiLabelResolver sdmUiLabelResolver;

    @Autowired
    private EventFactory eventFactory;

    /**
     * Selector beans sorted by ascending priority; null until first use, then loaded once and
     * reused.
     */
    private List<DefaultProcessSelectorBase> defaultProcessSelectors = null;
    /**
     * Guards only the lazy load of defaultProcessSelectors.
     */
    private final Object defaultProcessSelectorsLock = new Object();

    private ApplicationContext applicationContext;

    /**
     * A null artifact or uuid clears any hint for this thread. Otherwise the hint records the
     * artifact's uuid and the process id, but the id is kept only if that process exists and its
     * primary artifact type covers the artifact's type.
     */
    public void setDefaultProcessForArtifact(ArtifactBase artifact, Long processId) {
        if (artifact == null || artifact.get_uuid() == null) {
            defaultProcesses.set(null);
        } else {
            if (processId != null) {
                GovernanceProcess process = processDao.getProcess(processId);
                if (process != null
                        && lifecycleCommonPrivateApi.isInstanceInSet(process.getPrimaryArtifactType(),
                        new ArtifactType(artifact.get_artifactSdmName(), null))) {
                    defaultProcesses.set(new Pair<Uuid, Long>(artifact.get_uuid(), processId));
                } else {
                    // A missing or non-matching process is stored as a null id, so the artifact
                    // later gets no default rather than a selector's choice.
                    defaultProcesses.set(new Pair<Uuid, Long>(artifact.get_uuid(), null));
                }
            } else {
                defaultProcesses.set(new Pair<Uuid, Long>(artifact.get_uuid(), processId));
            }
        }
    }

    /**
     * Finds default process for the artifact.
     *
     * @param artifact the artifact
     * @return process suitable for an artifact
     */
    public GovernanceProcess findDefaultGovernanceProcessForArtifact(ArtifactBase artifact) {
        // Validate.notNull throws IllegalArgumentException for a null artifact.
        Validate.notNull(artifact);

        // Gives the first non-null selector result, or null when no selector supplies a process.
        GovernanceProcess selectedProcess = assignDefaultProcessBySelectors(artifact);
        if (selectedProcess != null) {
            return selectedProcess;
        }

        return null;
    }

    private GovernanceProcess assignDefaultProcessBySelectors(ArtifactBase artifact) {
        synchronized (defaultProcessSelectorsLock) {
            // Loaded under the lock so that concurrent first calls build the sorted list only
            // once.
            if (defaultProcessSelectors == null) {
                defaultProcessSelectors = getRegisteredSelectorsSorted();
            }
        }
        // Asked in ascending priority order and the first non-null answer wins. For example, with
        // priorities 10 and 20 both returning a process, the priority-10 selector's process is
        // used.
        for (DefaultProcessSelectorBase selector : defaultProcessSelectors) {
            GovernanceProcess process = executeDefaultProcessSelector(selector, artifact);
            if (process != null) {
                return process;
            }
        }
        return null;
    }

    /**
     * Artifact-aware selectors receive the whole artifact; type-only DefaultProcessSelector beans
     * receive just an ArtifactType built from the SDM name. The artifact variant is tested first,
     * so a bean implementing both is called that way; a bean implementing neither gives null.
     */
    private GovernanceProcess executeDefaultProcessSelector(DefaultProcessSelectorBase selector, ArtifactBase artifact) {
    	GovernanceProcess process = null;
    	if (selector instanceof DefaultProcessSelectorForArtifact) {
    		process = ((DefaultProcessSelectorForArtifact)selector).findDefaultGovernanceProcessForArtifact(artifact);
    	} else if (selector instanceof DefaultProcessSelector) {
    		ArtifactType artifactType = new ArtifactType(artifact.get_artifactSdmName(), null);
    		process = ((DefaultProcessSelector)selector).findDefaultGovernanceProcessForPrimaryArtifact(
    				artifactType);
    	}
        return process;
    }

    /**
     * Needs setApplicationContext to have run, since it takes every DefaultProcessSelectorBase
     * bean from the context and orders them by getPriority using compareTo.
     */
    private List<DefaultProcessSelectorBase> getRegisteredSelectorsSorted() {
        Collection<DefaultProcessSelectorBase> selectors = applicationContext.getBeansOfType(
                DefaultProcessSelectorBase.class).values();
        List<DefaultProcessSelectorBase> sortedSelectors = new ArrayList<DefaultProcessSelectorBase>(
                selectors);

        Collections.sort(sortedSelectors, new Comparator<DefaultProcessSelectorBase>() {
            public int compare(DefaultProcessSelectorBase o1, DefaultProcessSelectorBase o2) {
                return o1.getPriority().compareTo(o2.getPriority());
            }
        });

        return sortedSelectors;
    }

    public Set<GovernanceProcess> findGovernanceProcessForPrimaryArtifactType(
            ArtifactType artifactType) {
        // Wraps the single type in a one-element list, built as an anonymous ArrayList subclass
        // with an instance initializer.
        return findGovernanceProcessForPrimaryArtifactTypes(new ArrayList<ArtifactType>() {
            {
                add(artifactType);
            }
        });
    }

    /**
     * Finds all governance processes for the given primary artifact types.
     */
    public Set<GovernanceProcess> findGovernanceProcessForPrimaryArtifactTypes(
            Collection<ArtifactType> artifactTypes) {
        // The LinkedHashSet keeps the DAO's order and drops duplicate processes.
        Set<GovernanceProcess> governanceProcesses = new LinkedHashSet<GovernanceProcess>();
        governanceProcesses.addAll(processDao.findGovernanceProcessForPrimaryArtifacts(
                artifactTypes, false));
        return governanceProcesses;
    }


    public PaginatedResult<GovernanceProcess> findGovernanceProcessForPrimaryArtifactType(
            ArtifactType primaryArtifactType, StringPropertyFilter filter, Order orderProperty,
            Pagination pagination) {
        return processDao.findGovernanceProcessForPrimaryArtifactType(primaryArtifactType, filter,
                orderProperty, pagination);
    }

    public GovernanceProcess getAssociatedProcess(ApprovalHistoryRecord approvalHistoryRecord) {
        // Resolved through the process uuid stored in the approval history record.
        return getProcessInfo(approvalHistoryRecord.getProcessUuid());
    }

    public GovernanceProcess getProcess(Long processId) {
        return processDao.getProcess(processId);
    }

    public GovernanceProcess getProcess(Uuid processUuid) {
        return processDao.getProcess(processUuid);
    }

    /**
     * Returns the process info for the given Uuid.
     * @param processUuid Uuid of interest.
     */
    public GovernanceProcess getProcessInfo(Uuid processUuid) {
        return processDao.getProcessInfo(processUuid);
    }

    /**
     * Returns the process info for the given id.
     * @param processId Id of interest.
     */
    public GovernanceProcess getProcessInfo(Long processId) {
        return processDao.getProcessInfo(processId);
    }


    public boolean isProcessApplicableTo(GovernanceProcess process, ArtifactBase artifact) {
        // Builds the type from the artifact's SDM name and delegates to the type-based overload.
        return isProcessApplicableTo(process, new ArtifactType(artifact.get_artifactSdmName(), ""));
    }

    public boolean isAssociated(Long processId) {
        return processDao.isAssociated(processId);
    }

    public PaginatedResult<Map<String, Object>> findGovernanceProcesses(Pagination pagination, Order order, HibernateQueryFilter hibernateQueryFilter) {
        return lifecycleDao.findGovernanceProcesses(pagination, order, hibernateQueryFilter);
    }

    /**
     * Boolean.TRUE.equals treats a null flag as false, and deprecated must be exactly FALSE, so a
     * process with a null deprecated flag is not a candidate.
     */
    private boolean isCandidateProcessForDefault(GovernanceProcess process) {
        return Boolean.TRUE.equals(process.isDefaultProcess())
                && Boolean.TRUE.equals(process.isAvailable())
                && Boolean.FALSE.equals(process.isDeprecated());
    }

    /**
     * The event is keyed by the process base uuid as a string. Its text is the localized messageId
     * with that uuid as the single argument, and it is sent through the static EventDispatcher.
     */
    public void fireSaveOrUpdateProcessEvent(GovernanceProcess process, EventBaseDescriptor edb,
                                             Enum event, EventResult result, String messageId) {
        final String processIdStr = process.getBaseUuid().toString();
        Event ae = eventFactory.createEvent(edb,
                event,
                result,
                processIdStr,
                new L10nLifecycle(messageId).
                        arg(processIdStr).getString());
        EventDispatcher.fire(ae);
    }

    /**
     * Applicable when the type is in either the process's applicableTo set or its primary artifact
     * type set.
     */
    public boolean isProcessApplicableTo(GovernanceProcess process, ArtifactType artifactType) {
        return (lifecycleCommonPrivateApi.isInstanceInSet(process.getApplicableTo(), artifactType))
                || lifecycleCommonPrivateApi.isInstanceInSet(process.getPrimaryArtifactType(), artifactType);
    }

    /**
     * Returns false if the process is deprecated or unavailable, if the artifact's type is not a
     * primary type, or if targetState is not one of the process's states. For example, with states
     * A and B and target C, the result is false. Otherwise every artifact type found through this
     * artifact's governance records must be applicable to the process.
     */
    public boolean checkProcessApplicableForArtifact(ArtifactBase artifact, GovernanceProcess process, Category targetState) {
        Uuid artifactUuid = artifact.get_uuid();
        if (process.isDeprecated() || !process.isAvailable())
            return false;
        ArtifactType artifactType = new ArtifactType(artifact.get_artifactSdmName(), null);
        if (!lifecycleCommonPrivateApi.isInstanceInSet(process.getPrimaryArtifactType(), artifactType))
            return false;
        List<GovernanceState> governanceStates = process.getStates();
        List<Category> governanceCategories = new ArrayList<Category>(1);
        // Collects the state categories so that targetState can be tested by equality.
        for (GovernanceState gs : governanceStates) {
            governanceCategories.add(gs.getState());
        }
        if (!governanceCategories.contains(targetState))
            return false;
        // Each record's artifact is loaded from the repository to read its type; the set means
        // each distinct type is checked once.
        List<GovernanceRecord> allGovernedRecord = lifecycleDao.getGovernanceRecords(artifactUuid);
        Set<ArtifactType> allArtifactTypes = new HashSet<ArtifactType>(1);
        for (GovernanceRecord oneRecord : allGovernedRecord) {
            ArtifactBase myArtifact = repository.getArtifact(oneRecord.getArtifactUuid());
            allArtifactTypes.add(new ArtifactType(myArtifact.get_artifactSdmName(), null));
        }
        for (ArtifactType eachArtifactType : allArtifactTypes) {
            if (!isProcessApplicableTo(process, eachArtifactType))
                return false;
        }
        return true;
    }

    /**
     * The history entry is open-ended, valid from started to GovernanceRecord.MAX_DATE, and copies
     * the artifact, root and parent uuids.
     */
    public GovernanceHistoryRecord createProcessHistoryRecord(GovernanceRecord record, Date started) {
        GovernanceProcessHistoryRecord governanceProcessHistoryRecord = new GovernanceProcessHistoryRecord();
        governanceProcessHistoryRecord.setValidFrom(started);
        governanceProcessHistoryRecord.setValidTo(GovernanceRecord.MAX_DATE);

        governanceProcessHistoryRecord.setArtifactUuid(record.getArtifactUuid());
        governanceProcessHistoryRecord.setRootArtifactUuid(record.getRootArtifactUuid());
        governanceProcessHistoryRecord.setParentArtifactUuid(record.getParentArtifactUuid());

        // The process uuid stays unset when the record has no process id or the process cannot be
        // found.
        if (record.getProcessId() != null) {
            GovernanceProcess process = processDao.getProcess(record.getProcessId());
            if (process != null) {
                governanceProcessHistoryRecord.setProcessUuid(process.getBaseUuid());
            }
        }
        return governanceProcessHistoryRecord;
    }

    public GovernanceHistoryRecord createProcessHistoryRecord(GovernanceHistoryRecord record, Date started) {
        GovernanceProcessHistoryRecord governanceProcessHistoryRecord = new GovernanceProcessHistoryRecord();
        governanceProcessHistoryRecord.setValidFrom(started);
        governanceProcessHistoryRecord.setValidTo(GovernanceRecord.MAX_DATE);

        governanceProcessHistoryRecord.setArtifactUuid(record.getArtifactUuid());
        governanceProcessHistoryRecord.setRootArtifactUuid(record.getRootArtifactUuid());
        governanceProcessHistoryRecord.setParentArtifactUuid(record.getParentArtifactUuid());
        // Unlike the GovernanceRecord overload, the process uuid is copied directly, with no
        // lookup.
        governanceProcessHistoryRecord.setProcessUuid(record.getProcessUuid());

        return governanceProcessHistoryRecord;
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Read later by getRegisteredSelectorsSorted to find selector beans.
        this.applicationContext = applicationContext;
    }

    /**
     * Copies each source-stage data item that lists artifactFrom and matches a resolver to every
     * destination stage and type pair. The returned status comes from counting matching
     * destination definitions before and after the copy.
     */
    public StateCopyStatus copyStage(GovernanceProcess process, Category stageFrom,
                                     ArtifactType artifactFrom,
                                     List<Category> destinationStages,
                                     List<ArtifactType> destinationArtifactTypes,
                                     List<StateDefinitionDataResolver> resolvers) {

        // A snapshot of the source stage's data taken before copying; both counts and the copy
        // loop iterate this same fixed set.
        Set<StateDefinitionData> stateData = new HashSet<StateDefinitionData>(process.getState(stageFrom).getStateData());
        int countBefore = countDestinationDefinitions(
                process,
                stateData,
                artifactFrom,
                destinationStages,
                destinationArtifactTypes,
                resolvers);

        for (StateDefinitionData stateDefinitionData : stateData) {
            if (stateDefinitionData.getArtifactTypes().contains(artifactFrom)) {   // state data is relevant => copy 
                // doCopyStage runs once per matching resolver, so an item matched by two resolvers
                // is passed to it twice.
                for (StateDefinitionDataResolver resolver : resolvers) {
                    if (resolver.isInstanceOf(stateDefinitionData)) {
                        doCopyStage(stageFrom,
                                artifactFrom,
                                destinationStages,
                                destinationArtifactTypes,
                                stateDefinitionData);
                    }
                }
            }
        }

        int countAfter = countDestinationDefinitions(
                process,
                stateData,
                artifactFrom,
                destinationStages,
                destinationArtifactTypes,
                resolvers);

        return StateCopyStatus.resolveCopyStatus(countBefore, countAfter);

    }


    /**
     * For each relevant source item, resolver, destination stage and destination type, counts the
     * destination stage's items that match the resolver and list that type. The total is
     * multiplied by the number of relevant source items. For example, 2 relevant items, 1
     * resolver, 1 stage, 1 type and 3 matching targets give 6. The same multiplier applies before
     * and after the copy.
     */
    private int countDestinationDefinitions(GovernanceProcess process,
                                            Set<StateDefinitionData> sourceStateData,
                                            ArtifactType artifactFrom,
                                            List<Category> destinationStages,
                                            List<ArtifactType> destinationArtifactTypes,
                                            List<StateDefinitionDataResolver> resolvers) {

        int count = 0;
        for (StateDefinitionData stateDefinitionData : sourceStateData) {
            if (stateDefinitionData.getArtifactTypes().contains(artifactFrom)) {   // state data is relevant => copy
                for (StateDefinitionDataResolver resolver : resolvers) {
                    for (Category destStage : destinationStages) {
                        for (ArtifactType destinationArtifactType : destinationArtifactTypes) {
                            // Re-read from the process on every pass, so the count after copying
                            // sees data added to the destination stages.
                            Set<StateDefinitionData> stateDefDataSet = process.getState(destStage).getStateData();
                            for (StateDefinitionData stateTargetDefData : stateDefDataSet) {
                                if (resolver.isInstanceOf(stateTargetDefData)
                                        && stateTargetDefData.getArtifactTypes().contains(destinationArtifactType)) {
                                    count++;
                                }
                            }
                        }
                    }
                }
            }
        }

        return count;
    }


    /**
     * Copies to every destination stage and type pair except the exact source pair. For example,
     * stages [S1, S2], types [T] and source (S1, T) copy only to (S2, T).
     */
    private void doCopyStage(Category stageFrom,
                             ArtifactType artifactFrom,
                             List<Category> destinationStages,
                             List<ArtifactType> destinationArtifactTypes,
                             StateDefinitionData stateDefinitionData) {
        for (Category destinationStage : destinationStages) {
            for (ArtifactType destinationArtifactType : destinationArtifactTypes) {
                if (destinationArtifactType.equals(artifactFrom)
                       && destinationStage.equals(stageFrom)) {
                    continue;
                }
                stateDefinitionData.copyToStage(destinationStage, destinationArtifactType);
            }
        }

    }


    /**
     * A hint stored for this artifact's uuid is used once and then cleared; a hint with a null id
     * yields null without running the selectors. A hint for another uuid is left in place, and the
     * selectors decide instead.
     */
    public GovernanceProcess getDefaultProcessForArtifact(ArtifactBase artifact) {
        Validate.notNull(artifact);
        GovernanceProcess process = null;
        Pair<Uuid, Long> pair;
        if ((pair = defaultProcesses.get()) != null && artifact.get_uuid().equals(pair.getFirst())) {
            if (pair.getSecond() != null)
                process = getProcess(pair.getSecond());
            defaultProcesses.set(null);
        } else {
            if (pair != null && !pair.getFirst().equals(artifact.get_uuid())) {
                // Created only so the debug log records the caller's stack trace; it is never
                // thrown.
                Exception locationPointer = new Exception();
                logger.debug("Default process for another Uuid found in thread local.", locationPointer);
            }
            process = findDefaultGovernanceProcessForArtifact(artifact);
        }
        return process;
    }

    /**
     * Runs only for a default, available, non-deprecated process. The DAO returns processes with
     * the same primary type and requirements. Any of them not equal to this process is a conflict:
     * an ERROR audit event is fired, then the call throws, naming the other process, its type
     * label and its requirement names.
     */
    public void checkDefaultGovernanceProcessRules(GovernanceProcess process) {
        if (isCandidateProcessForDefault(process)) {
            List<GovernanceProcess> sameProcesses = processDao.getSameDefaultProcess(process.getPrimaryArtifactType(), process.getPositiveRequirements(), process.getNegativeRequirements());
            for (GovernanceProcess existingDefaultProcess : sameProcesses) {
                if (!process.equals(existingDefaultProcess)) {
                    // A process without an id is reported as a CREATE, otherwise as an UPDATE.
                    LifecycleProcessEvent ae = (process.getId() != null) ? LifecycleProcessEvent.UPDATE : LifecycleProcessEvent.CREATE;
                    fireSaveOrUpdateProcessEvent(process,
                            LifecycleProcessEvent.getBaseDescriptor(),
                            ae, EventResult.ERROR, "audit_default_process_save_update_failed");
                    Set<String> primaryArtifactsLabels = new HashSet<String>();
                    ArtifactType artifactType = existingDefaultProcess.getPrimaryArtifactType();
                    String artifactId = artifactType.getId();
                    // The type id "artifact" is looked up under "artifactBase" for its label.
                    if (artifactId.equals("artifact")) {
                        artifactId = "artifactBase";
                    }
                    primaryArtifactsLabels.add(sdmUiLabelResolver.getArtifactLabel(artifactId).toString());
                    Set<String> positiveRequirementsNames = new HashSet<String>();
                    for (Category requirement : existingDefaultProcess.getPositiveRequirements()) {
                        positiveRequirementsNames.add(requirement.getName());
                    }
                    Set<String> negativeRequirementsNames = new HashSet<String>();
                    for (Category requirement : existingDefaultProcess.getNegativeRequirements()) {
                        negativeRequirementsNames.add(requirement.getName());
                    }
                    L10n localizedMessage = new L10nLifecycle("another_default_process").arg(existingDefaultProcess.getName()).
                            arg(primaryArtifactsLabels).arg(positiveRequirementsNames).arg(negativeRequirementsNames);

                    throw new LifecycleIllegalArgumentException(localizedMessage);
                } else {
                    // A match equal to the process being checked is evicted from the Hibernate
                    // session, and the loop goes on.
                    lifecycleDao.evictEntityFromHibernateSession(existingDefaultProcess);
                }
            }
        }
    }

    /**
     * Returns a state in which artifact (GovernanceRecord) is currently placed.
     * @param record The artifacts (GovernanceRecord) governing record.
     * @return current governance state
     */
    public GovernanceState getActualGovernanceState(GovernanceRecord record) {
        // Looked up by the record's process id and its current state category.
        return processDao.getGovernanceState(record.getProcessId(), record.getState());
    }

    /**
     * Checks whether the stage (Category) is in the list of next stages (GovernanceState)
     * of the given source stage (GovernanceState) of the root artifact (GovernanceRecord)
     */
    public boolean stateInNextStates(GovernanceRecord rootRecord, Category nextState,
                                     Category fromState) {
        // Finds the from-state in the record's process and scans its next states by category. For
        // example, if Draft's next states are Review and Approved, then nextState Review gives
        // true and Retired gives false.
        GovernanceProcess process = processDao.getProcess(rootRecord.getProcessId());
        GovernanceState fromStateState = process.getState(fromState);
        for (GovernanceState govState : fromStateState.getNextStates()) {
            if (govState.getState().equals(nextState)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the stage (Category) is in the list of next stages (GovernanceState)
     * of the current stage (GovernanceState) of the root artifact (GovernanceRecord)
     */
    public boolean stateInNextStates(GovernanceRecord rootRecord, Category nextState) {
        // Uses the record's current state as the starting state.
        return stateInNextStates(rootRecord, nextState, rootRecord.getState());
    }

    public GovernanceState getLastApprovedGovernanceState(GovernanceRecord record) {
        // Resolved within the record's own process.
        return getProcess(record.getProcessId()).getState(record.getLastApprovedState());
    }

    public List<GovernanceState> findAffectedStates(String taxonomyId) {
        return lifecycleDao.findAffectedStates(taxonomyId);
    }

    public List<GovernanceProcess> findAffectedProcessRequirements(String taxonomyId) {
        return lifecycleDao.findAffectedProcessRequirements(taxonomyId);
    }

    /**
     * Gathers every state category first, then checks each state against that list; the first
     * broken rule throws.
     */
    public void validateProcessStructure(GovernanceProcess process) {
        List<Category> stateCategories = new ArrayList<Category>(process.getStates().size());
        for (GovernanceState state : process.getStates()) {
            stateCategories.add(state.getState());
        }
        for (GovernanceState state : process.getStates()) {
            validateGovernanceState(state, stateCategories);
        }
    }

    /**
     * Checks two rules: each next-state category must be a state of the process, and an
     * automatically promotable state's target must be one of its next-state definitions. For
     * example, a Draft state pointing to Archived in a process with only Draft and Review fails
     * the first rule and reports Draft and [Archived].
     */
    private void validateGovernanceState(GovernanceState state, List<Category> allowedCategories) {
        if (!allowedCategories.containsAll(state.getNextStatesCategories())) {
            List<String> categoriesNames;
            // After removeAll, the copy holds only the next-state categories outside the
            // process, which are the ones reported; the state's own set stays as it is.
            Set<Category> outsideCategories = new HashSet<Category>(state.getNextStatesCategories());
            outsideCategories.removeAll(allowedCategories);
            categoriesNames = new ArrayList<String>(outsideCategories.size());
            for (Category category : outsideCategories) {
                categoriesNames.add(category.getName());
            }
            L10n localizedMessage = new L10nLifecycle("next_state_category_not_in_process").arg(state.getState().getName()).arg(categoriesNames);
            throw new LifecycleIllegalArgumentException(localizedMessage);
        }

        if (state.isAutomaticPromotable()) {
            // also check if next state is valid
            for (NextStage nextStage : state.getNextStatesDefinitions()) {
                // Any next-state definition whose category equals the promotion target satisfies
                // the rule, and the method returns.
                if (nextStage.getCategory().equals(state.getAutomaticPromotionNextState())) {
                    return;
                }
            }

            L10n localizedMessage = new L10nLifecycle("automatic_category_not_in_next_states").arg(state.getState().getName()).arg(state.getAutomaticPromotionNextState().getName());
            throw new LifecycleIllegalArgumentException(localizedMessage);
        }
    }
}
