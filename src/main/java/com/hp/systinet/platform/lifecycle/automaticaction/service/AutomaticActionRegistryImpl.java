package com.hp.systinet.platform.lifecycle.automaticaction.service;

import com.hp.systinet.platform.lifecycle.automaticaction.ArtifactTypeStagePair;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionDefinitionManagementApi;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionDefinitionWrapper;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionListingApi;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionMetadata;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionDefinitionData;
import com.hp.systinet.platform.lifecycle.automaticaction.impl.AutomaticActionDefinitionDataComparator;
import com.hp.systinet.platform.lifecycle.automaticaction.impl.AutomaticActionMetadataComparator;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.platform.lifecycle.utils.InheritanceResolver;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Lists automatic action metadata beans found in the Spring context and manages the action
 * definitions attached to governance states. Methods that read the metadata map may be called only
 * after the first ContextRefreshedEvent has filled it.
 */
public class AutomaticActionRegistryImpl implements AutomaticActionListingApi,
        AutomaticActionDefinitionManagementApi, ApplicationContextAware,
        ApplicationListener {

    private static final Log logger = LogFactory.getLog(AutomaticActionRegistryImpl.class);

    @Autowired
    private InheritanceResolver inheritanceResolver;

    private ApplicationContext applicationContext;

    /**
     * Cached list of automatic action metadatas.
     */
    private Map<String, AutomaticActionMetadata> springId2ActionMetadata;

    /**
     * Recalculates list of available automatic actions. Excluding: - actions not conform to the given
     * <code>artifactType</code> and state ( see {@link AutomaticActionMetadata#getCompatibleStages()}); -
     * duplicate already assigned actions ( see {@link AutomaticActionMetadata#isMultiple()}
     * ); - mutually exclusive actions ( in<code>currentAutomaticActions</code>) (
     * see {@link AutomaticActionMetadata#getMutuallyExclusiveActions()} ).
     * @param state is checked against the compatible stages of each action.
     * @param artifactType is checked against the compatible stages of each action.
     * @param currentAutomaticActions with atomatic action ids
     *          which are currently assigned to an artifact.
     * @return list of metadata of the available automatic actions
     */
    public List<AutomaticActionMetadata> listAutomaticActions(Category state,
            ArtifactType artifactType, List<String> currentAutomaticActions) {

        // A set keeps each id once. Its iteration order is unspecified, so this method returns an
        // unsorted list.
        Collection<String> automaticActionIds = new HashSet<String>();
        for (Map.Entry<String, AutomaticActionMetadata> entry : springId2ActionMetadata.entrySet()) {
            // An action is kept only if one of its compatible stages accepts the type and state,
            // and no assigned action lists it as mutually exclusive.
            if (isActionAcceptable(entry.getValue(), artifactType, state) && !isActionEliminatedByAlreadyAddedActions(entry.getKey(), currentAutomaticActions)) {
                automaticActionIds.add(entry.getKey());
            }
        }
        // Assigned actions are offered again only if they allow multiple instances. Assigned ids
        // with no registered metadata are also dropped; removing an id that is absent does
        // nothing.
        for (String actionId : currentAutomaticActions) {
            AutomaticActionMetadata metadata = getAutomaticActionMetadata(actionId);
            if (metadata == null || !metadata.isMultiple()) {
                automaticActionIds.remove(actionId);
            }
        }

        return getMetadataForIds(automaticActionIds);
    }

    /**
     * Returns list of prooperly sorted {@link AutomaticActionMetadata} matching <code>automaticActionIds</code>.
     *
     * @param automaticActionIds Collection of id's of automatic actions
     * @return List of properly sorted {@link AutomaticActionMetadata}
     */
    public List<AutomaticActionMetadata> getSortedListAutomaticActionMetadata(
            Collection<String> automaticActionIds) {
        List<AutomaticActionMetadata> results = getMetadataForIds(automaticActionIds);

        // Sorted by priority, highest first, then by id.
        Collections.sort(results, new AutomaticActionMetadataComparator());

        return results;
    }

    /**
     * Returns list of {@link AutomaticActionMetadata} matching <code>automaticActionIds</code>.
     *
     * @param automaticActionIds to look for
     * @return list of {@link AutomaticActionMetadata} matching <code>automaticActionIds</code>
     */
    private List<AutomaticActionMetadata> getMetadataForIds(Collection<String> automaticActionIds) {
        List<AutomaticActionMetadata> results = new ArrayList<AutomaticActionMetadata>();
        for (String actionId : automaticActionIds) {
            // Every id must be registered. One unknown id throws LifecycleException and no list is
            // returned.
            if (springId2ActionMetadata.containsKey(actionId)) {
                results.add(springId2ActionMetadata.get(actionId));
            } else { // something get seriously broken
                throw new LifecycleException(new L10nLifecycle("automatic_action_bean_not_exists").arg(actionId));
            }
        }

        return results;
    }

    /**
     * Accepts the action if any of its compatible stage pairs accepts the given
     * artifact type and state.
     *
     * @param metadata to be accepted
     * @param artifactType candidate
     * @param state candidate
     * @return is acceptable
     */
    private boolean isActionAcceptable(AutomaticActionMetadata metadata,
            ArtifactType artifactType, Category state) {
        // An action with no compatible stages is never acceptable.
        for (ArtifactTypeStagePair pair : metadata.getCompatibleStages()) {
            if (pair.isArtifactTypeAndStateAcceptable(artifactType, state)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks against {@link AutomaticActionMetadata#getMutuallyExclusiveActions()}.
     *
     * @param actionId current automatic action id
     * @param alreadyAddedActionIds ids of the actions already assigned
     * @return true if an already added action excludes <code>actionId</code>
     */
    private boolean isActionEliminatedByAlreadyAddedActions(String actionId,
            Collection<String> alreadyAddedActionIds) {
        for (String alreadyAddedActionId : alreadyAddedActionIds) {
            AutomaticActionMetadata metadata = getAutomaticActionMetadata(alreadyAddedActionId);
            // Only the exclusion lists of the already added actions are checked. Assigned ids with
            // no metadata, or with no exclusion list, exclude nothing.
            if (metadata != null && metadata.getMutuallyExclusiveActions() != null
                    && metadata.getMutuallyExclusiveActions().contains(actionId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null for an id that is not registered.
     */
    public AutomaticActionMetadata getAutomaticActionMetadata(String automaticActionId) {
        return springId2ActionMetadata.get(automaticActionId);
    }

    public Set<AutomaticActionMetadata> getAllAutomaticActions() {
        // Returns a new mutable set; changing it does not affect the registry.
        return new HashSet<AutomaticActionMetadata>(springId2ActionMetadata.values());
    }

    public AutomaticActionDefinitionData addAutomaticAction(String automaticActionId,
                                                            Set<ArtifactType> appliedToTypes,
                                                            AutomaticActionConfiguration config,
                                                            GovernanceState toState) {
        // Obtain configuration
        AutomaticActionConfiguration configuration = config;
        // With no configuration given, the action's shared non-modifiable configuration is used.
        // The id must then be registered, or metadata is null and this fails with
        // NullPointerException.
        if (configuration == null) {
            AutomaticActionMetadata metadata = getAutomaticActionMetadata(automaticActionId);
            configuration = metadata.getNonmodifiableConfiguration(); // Use non-modifiable configuration
        }

        final AutomaticActionDefinitionData aaDefData = new AutomaticActionDefinitionData();

        // Construct the AutomaticActionDefinitionData
        aaDefData.setAutomaticActionId(automaticActionId);
        aaDefData.setAutomaticActionConfiguration(configuration);
        // The promotion-bound flag comes from the apply event, so the configuration must have one.
        aaDefData.setIsPromotionBound(configuration.getApplyWhen().isPromotionBoundEvent());
        aaDefData.setArtifactTypes(appliedToTypes);
        // Add to state definition data
        toState.getStateData().add(aaDefData);

        return aaDefData;
    }

    public List<AutomaticActionDefinitionData> listAutomaticActions(GovernanceState state) {
        // Obtain all state definition data
        Set<StateDefinitionData> stateDefinitionData = state.getStateData();
        // Allocate result, filter incompatible data
        final List<AutomaticActionDefinitionData> result =
            new ArrayList<AutomaticActionDefinitionData>(stateDefinitionData.size());
        for (StateDefinitionData curDefData : stateDefinitionData) {
            // Definition data of other kinds is skipped.
            if (curDefData instanceof AutomaticActionDefinitionData) {
                result.add((AutomaticActionDefinitionData)curDefData);
            }
        }

        // Sort the result
        Collections.sort(result, new AutomaticActionDefinitionDataComparator(this));
        return result;
    }

    public Map<String, List<AutomaticActionDefinitionData>> listAutomaticActions(GovernanceState state,
                                                     ArtifactType artifactType,
                                                     boolean inheritanceOn) {
        Validate.notNull(state, "governanceState==null");

        List<AutomaticActionDefinitionData> list = listAutomaticActions(state);

        // With inheritance on, a definition is kept if the artifact type descends from any of its
        // types, as InheritanceResolver decides. With inheritance off, the type must be listed
        // exactly.
        Iterator<AutomaticActionDefinitionData> iter = list.iterator();
        while (iter.hasNext()) {
            AutomaticActionDefinitionData curAaDefData  = iter.next();
            boolean removeCondition;
            if (inheritanceOn) {
                removeCondition =
                    !inheritanceResolver.isDescendantOfAny(artifactType, curAaDefData.getArtifactTypes());
            } else {
                removeCondition =
                    !curAaDefData.getArtifactTypes().contains(artifactType);
            }

            if (removeCondition) {
                iter.remove();
            }
        }

        // LinkedHashMap keeps keys in the sorted position of each action's first definition, and
        // each list keeps the sorted order. For example, sorted [A1, B, A2] gives {A: [A1, A2], B:
        // [B]}.
        final Map<String, List<AutomaticActionDefinitionData>> result =
            new LinkedHashMap<String, List<AutomaticActionDefinitionData>>();
        for (AutomaticActionDefinitionData aaDef : list) {
            final String id = aaDef.getAutomaticActionId();
            List<AutomaticActionDefinitionData> defList = result.get(id);
            if (defList == null) {
                defList = new ArrayList<AutomaticActionDefinitionData>();
                result.put(id, defList);
            }

            defList.add(aaDef);
        }
        return result;
    }

    /**
     * Caches list of automatic action metadatas in memory after context refresh.
     * @see ContextRefreshedEvent
     */
    public void onApplicationEvent(ApplicationEvent event) {
        if (event instanceof ContextRefreshedEvent) {
            Map<String, AutomaticActionMetadata> id2AutomaticAction =
                applicationContext.getBeansOfType(AutomaticActionMetadata.class);
            // Wrapped as an unmodifiable view, and the field reference is swapped whole on each
            // refresh.
            springId2ActionMetadata = Collections.unmodifiableMap(id2AutomaticAction);
            if (logger.isDebugEnabled()) {
                logger.debug("Registry found " + springId2ActionMetadata.size() + " automatic action(s)"
                    + " after spring context was refreshed.");
            }
        }
    }

    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Updates <code>data</code> with information stored in state definition <code>state</code>.
     * @param state containing all indormations to update
     * @param data to be updated
     * @param forType artifact type the updated definition is applied to
     * @return true if <code>state</code> contains definitions configuration ID referenced
     *  from <code>data</code>; false otherwise.
     */
    private boolean updateAutomaticActionDefinition(List<AutomaticActionDefinitionWrapper> state,
            AutomaticActionDefinitionData data, ArtifactType forType) {

        for (AutomaticActionDefinitionWrapper wrapper : state) {
            // Matched by configuration id, and the first matching wrapper wins. The data's
            // configuration and its id must not be null. On a match, the artifact types are reset
            // to forType alone.
            if (wrapper.getConfig() != null && data.getAutomaticActionConfiguration().getId().equals(wrapper.getConfig().getId())) {
                data.setAutomaticActionConfiguration(wrapper.getConfig());
                data.setAutomaticActionId(wrapper.getAutomaticActionId());
                Set<ArtifactType> types = new HashSet<ArtifactType>();
                types.add(forType);
                data.setArtifactTypes(types);
                return true;
            }
        }

        return false;
    }

    /**
     * Makes the state's definitions for forType match the wrappers. Definitions whose
     * configuration id appears in a wrapper are updated, unreferenced ones are removed from the
     * state, and wrappers with no configuration id are added as new. Definitions not applied to
     * forType are left untouched.
     */
    public List<AutomaticActionDefinitionData> saveOrUpdateAutomaticActions(
            List<AutomaticActionDefinitionWrapper> state, GovernanceState toState,
            ArtifactType forType) {

        List<AutomaticActionDefinitionData> results = new ArrayList<AutomaticActionDefinitionData>();

        Iterator<StateDefinitionData> iterator = toState.getStateData().iterator();
        while (iterator.hasNext()) {
            StateDefinitionData definitionData = iterator.next();
            if (definitionData instanceof AutomaticActionDefinitionData) {
                if (definitionData.getArtifactTypes().contains(forType)) {
                    AutomaticActionDefinitionData actionData =
                        (AutomaticActionDefinitionData) definitionData;
                    if (updateAutomaticActionDefinition(state, actionData, forType)) {
                        results.add(actionData);
                    } else {
                        // Removing through the iterator changes the state's set directly without a
                        // ConcurrentModificationException.
                        iterator.remove();
                    }
                }
            }
        }

        // Wrappers without a persisted configuration are new definitions
        for (AutomaticActionDefinitionWrapper wrapper : state) {
            // A wrapper with a null configuration gets the action's default configuration; one
            // with an unsaved configuration keeps it. A wrapper whose configuration id matches no
            // existing definition is neither updated nor added.
            if (wrapper.getConfig() == null || wrapper.getConfig().getId() == null) {
                results.add(addAutomaticAction(wrapper.getAutomaticActionId(), Collections.singleton(forType),
                    wrapper.getConfig(), toState));
            }
        }

        return results;
    }
}
