/*
 * Implements the repository operations on top of ArtifactStore, adding caller checks, domain
 * validation and event delivery. Most write operations load the stored artifact without
 * properties, check write access, enter a per-thread call context, fire PRE listeners through
 * RepositoryEventDispatcher, make the store change, fire POST listeners and leave the context.
 * Reads load without properties, check read access and only then load the requested parts. Default
 * ACL entries come from DomainService for the artifact's domain and its parents and are filtered
 * by conditions on the type and on categories. The thread-local call context is shared by nested
 * operations that listeners start, and those nested writes skip the access check.
 */
package com.hp.systinet.repository.impl;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.command.FindCommand;
import com.hp.systinet.repository.command.UpdateCommand;
import com.hp.systinet.repository.domain.Domain;
import com.hp.systinet.repository.domain.service.DomainService;
import com.hp.systinet.repository.events.EventPlacement;
import com.hp.systinet.repository.events.EventType;
import com.hp.systinet.repository.events.RepositoryEvent;
import com.hp.systinet.repository.events.SdmModelType;
import com.hp.systinet.repository.exceptions.RepositoryException;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.ArtifactRegistry;
import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;
import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;
import com.hp.systinet.repository.sdm.generated.artifacts.sys.TaxonomyArtifact;
import com.hp.systinet.repository.sdm.properties.Relation;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.properties.support.RelationImpl;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.sdm.propertytypes.CategoryBag;
import com.hp.systinet.repository.sdm.propertytypes.CategoryGroup;
import com.hp.systinet.repository.structures.ArtifactData;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.repository.structures.FailInfo;
import com.hp.systinet.repository.structures.ResultStatus;
import com.hp.systinet.repository.util.PropertiesUtil;
import com.hp.systinet.security.acl.AccessChecker;
import com.hp.systinet.security.acl.Action;
import com.hp.systinet.security.acl.DefaultAce;
import com.hp.systinet.security.acl.DefaultAceCondition;
import com.hp.systinet.security.acl.PrincipalCategory;
import com.hp.systinet.security.acl.PrincipalWithActions;
import com.hp.systinet.security.auth.SecurityContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The repository over {@link ArtifactStore}, with access checks and events. Any exception, a veto included,
 * rolls the transaction back, as PRE listeners may have written before the veto.
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class RepositoryServiceImpl implements RepositoryService {

    /** Domain of new artifacts that name none. */
    public static final String DEFAULT_DOMAIN = "defaultDomain";

    /** Attributes {@link com.hp.systinet.repository.criteria.filtering.PropertyFilter} can test. */
    private static final Set<String> FILTERABLE = new HashSet<String>(Arrays.asList("_uuid", "_revision", "_path",
            "_owner", "_domainId", "_deleted", "_artifactSdmName", "name", "description"));

    /**
     * Shares the current session with this service, which runs its own HQL and flushes through
     * store.session().
     */
    @Autowired
    private ArtifactStore store;

    @Autowired
    private RepositoryEventDispatcher dispatcher;

    /**
     * Decides access from the caller, owner, domain and the artifact's ACL entries in canAccess.
     */
    @Autowired
    private AccessChecker accessChecker;

    @Autowired
    private DomainService domainService;

    @Autowired
    private ArtifactRegistry artifactRegistry;

    /**
     * One context per thread, created on first use and removed when the outermost operation exits.
     */
    private final ThreadLocal<CallContext> callContext = new ThreadLocal<CallContext>();

    /** Call-context data of the outermost repository call and the nesting depth. */
    private static class CallContext {
        /**
         * Map handed to every event of one outermost call and its nested calls, so listeners can
         * pass data to each other.
         */
        private final Map<String, Object> data = new HashMap<String, Object>();
        /**
         * Number of repository operations currently running on this thread; greater than 0 means a
         * nested call.
         */
        private int depth;
    }

    public ArtifactBase createArtifact(ArtifactBase artifact) {
        ArtifactDescriptor descriptor = artifact.getArtifactDescriptor();
        // Abstract or unregistered types cannot be stored.
        if (descriptor == null || descriptor.isAbstract()) {
            throw new RepositoryException("Not a concrete artifact type: " + artifact.get_artifactSdmName());
        }
        // The caller becomes the default owner, so a caller without a name is refused.
        String user = SecurityContext.current().getName();
        if (user == null) {
            throw new RepositoryException("An anonymous caller cannot create artifacts");
        }
        if (artifact.get_uuid() == null) {
            artifact.set_uuid(PropertiesUtil.newUuid());
        } else if (store.load(artifact.get_uuid(), ArtifactPartSelector.NO_PROPERTIES) != null) {
            throw new RepositoryException("Artifact " + artifact.get_uuid() + " already exists");
        }
        if (artifact.get_owner() == null) {
            artifact.set_owner(user);
        }
        if (artifact.get_domainId() == null) {
            artifact.set_domainId(DEFAULT_DOMAIN);
        }
        // Checked after defaulting, so an unknown domain fails before any event is fired.
        checkDomain(artifact.get_domainId());
        long now = System.currentTimeMillis();
        // Path is "/" + type name + "/" + uuid, built from the uuid just set or checked.
        artifact.set_path("/" + artifact.get_artifactSdmName() + "/" + artifact.get_uuid());
        artifact.set_revision(1);
        artifact.set_revisionTimestamp(new Date(now));
        artifact.set_changeTimestamp(now);
        artifact.set_deleted(false);
        // Done before the PRE event, so listeners already see relations whose source is the new
        // uuid.
        setRelationSources(artifact);
        // enter and exit in finally keep the depth balanced when a listener vetoes or the store
        // throws.
        Map<String, Object> context = enter();
        try {
            RepositoryEvent event = newEvent(EventType.CREATE, context);
            event.setArtifact(artifact);
            event.setUuid(artifact.get_uuid());
            List<ArtifactDescriptor> types = Collections.singletonList(descriptor);
            // POST listeners get the event as returned by the last PRE listener.
            event = dispatcher.fire(event, EventPlacement.PRE, types);
            store.insert(artifact);
            // Defaults need the local id that insert assigns and the categories still set on the
            // artifact object.
            applyDefaults(artifact);
            dispatcher.fire(event, EventPlacement.POST, types);
        } finally {
            exit();
        }
        return artifact;
    }

    /**
     * Makes the artifact the source of the relations set on it before it had a uuid.
     */
    private static void setRelationSources(ArtifactBase artifact) {
        // Relations are rebuilt with the new uuid as source, keeping target id and target
        // revision; null entries stay null.
        for (PropertyDescriptor pd : artifact.getArtifactDescriptor().enumerateRelations(false)) {
            String name = pd.getPropertyName();
            if (artifact.isPropertyInitialized(name)) {
                List<Relation> relations = new ArrayList<Relation>();
                for (Relation r : artifact.getMultiRelationProperty(name)) {
                    relations.add(r == null ? null : new RelationImpl(artifact.get_uuid(), name, r.getTargetId(), true,
                            false, r.getTargetRevision()));
                }
                // A single-valued property takes the first rebuilt relation, or null.
                artifact.setProperty(name, pd.getPropertyCardinality().isMultiple() ? relations
                        : relations.isEmpty() ? null : relations.get(0));
            }
        }
    }

    public ArtifactBase getArtifact(Uuid uuid) {
        return getArtifact(uuid, ArtifactPartSelector.ALL_PROPERTIES);
    }

    public ArtifactBase getArtifact(Uuid uuid, ArtifactPartSelector selector) {
        // A null uuid, an unknown artifact and an unreadable one all give null, not an exception;
        // deleted artifacts are returned.
        ArtifactBase artifact = uuid == null ? null : store.load(uuid, ArtifactPartSelector.NO_PROPERTIES);
        if (artifact == null || !canAccess(artifact, Action.READ)) {
            return null;
        }
        // Properties are loaded only after the access check, so no property query runs for an
        // unreadable artifact.
        store.loadParts(artifact, selector == null ? ArtifactPartSelector.ALL_PROPERTIES : selector);
        return artifact;
    }

    public List<ArtifactBase> getArtifacts(List<Uuid> uuids, ArtifactPartSelector selector) {
        List<ArtifactBase> result = new ArrayList<ArtifactBase>();
        // One entry per uuid in the same order, null where getArtifact gives null.
        for (Uuid uuid : uuids) {
            result.add(getArtifact(uuid, selector));
        }
        return result;
    }

    public void fetchArtifactProperties(ArtifactBase artifact, ArtifactPartSelector selector) {
        // No access check: properties are loaded into the given object at its own revision.
        store.loadParts(artifact, selector);
    }

    public List<ArtifactBase> getArtifactHistory(Uuid uuid, ArtifactPartSelector selector) {
        // An unknown or unreadable artifact gives an empty history.
        if (getArtifact(uuid, ArtifactPartSelector.NO_PROPERTIES) == null) {
            return new ArrayList<ArtifactBase>();
        }
        return store.history(uuid, selector == null ? ArtifactPartSelector.ALL_PROPERTIES : selector);
    }

    @SuppressWarnings("unchecked")
    public List<ArtifactBase> findArtifacts(FindCommand command) {
        List<ArtifactBase> result = new ArrayList<ArtifactBase>();
        // An unknown type name gives an empty result, not an error.
        ArtifactDescriptor type = artifactRegistry.getArtifactDescriptor(command.getSdmName());
        if (type == null) {
            return result;
        }
        StringBuilder hql = new StringBuilder("from ").append(command.isHistorical() ? "artifactBaseHistory" : "artifactBase")
                .append(" a where a._artifactSdmName in (:types)");
        List<Object> values = new ArrayList<Object>();
        if (command.getFilter() != null) {
            for (Object[] condition : command.getFilter().getConditions()) {
                // Attribute names are written into the HQL, so only names in FILTERABLE are
                // accepted; values are bound as p0, p1 and so on. Example: two conditions add "and
                // a._owner = :p0 and a._deleted = :p1".
                if (!FILTERABLE.contains(condition[0])) {
                    throw new IllegalArgumentException("Cannot filter on " + condition[0]);
                }
                hql.append(" and a.").append(condition[0]).append(" = :p").append(values.size());
                values.add(condition[1]);
            }
        }
        // The requested type and every registered type that is an instance of it.
        List<String> types = new ArrayList<String>();
        for (ArtifactDescriptor d : artifactRegistry.enumerateArtifactDescriptors()) {
            if (d.isInstanceOf(type.getSdmName())) {
                types.add(d.getSdmName());
            }
        }
        // Sorted by artifact, then revision, so a historical query lists each artifact's revisions
        // in order.
        Query query = store.session().createQuery(hql.append(" order by a._localId, a._revision").toString())
                .setParameterList("types", types);
        for (int i = 0; i < values.size(); i++) {
            query.setParameter("p" + i, values.get(i));
        }
        for (ArtifactBase artifact : (List<ArtifactBase>) query.list()) {
            // Each row is detached before the access check; unreadable ones are dropped after the
            // query, so fewer artifacts than rows may come back.
            store.detach(artifact, ArtifactPartSelector.NO_PROPERTIES);
            if (canAccess(artifact, Action.READ)) {
                result.add(artifact);
            }
        }
        return result;
    }

    public boolean existsArtifact(Uuid uuid) {
        ArtifactBase artifact = getArtifact(uuid, ArtifactPartSelector.NO_PROPERTIES);
        // Deleted and unreadable artifacts both count as not existing.
        return artifact != null && !artifact.is_deleted();
    }

    public ArtifactData getArtifactData(Uuid uuid) {
        ArtifactBase artifact = getArtifact(uuid, ArtifactPartSelector.NO_PROPERTIES);
        // Only a taxonomy with content gives data; anything else, and an unreadable artifact,
        // gives null.
        if (artifact instanceof TaxonomyArtifact && ((TaxonomyArtifact) artifact).getContent() != null) {
            return new ArtifactData(((TaxonomyArtifact) artifact).getContent());
        }
        return null;
    }

    public void updateArtifact(UpdateCommand command) {
        ArtifactBase sent = command.getArtifact();
        // The stored copy carries only system attributes; it goes to listeners as the stored
        // artifact.
        ArtifactBase stored = writable(sent.get_uuid());
        // The type of an artifact cannot change through an update.
        if (!stored.get_artifactSdmName().equals(sent.get_artifactSdmName())) {
            throw new RepositoryException("Artifact " + sent.get_uuid() + " is of type " + stored.get_artifactSdmName());
        }
        Map<String, Object> context = enter();
        try {
            RepositoryEvent event = newEvent(EventType.UPDATE, context);
            event.setArtifact(sent);
            event.setStoredArtifact(stored);
            event.setUuid(sent.get_uuid());
            event.setUpdateCommand(command);
            event.setInPlace(command.isUpdateInPlace());
            List<ArtifactDescriptor> types = Collections.singletonList(stored.getArtifactDescriptor());
            event = dispatcher.fire(event, EventPlacement.PRE, types);
            // Values come from sent; store.update copies the revision's rows first, then writes
            // what sent has initialized.
            store.update(sent, command.isUpdateInPlace());
            dispatcher.fire(event, EventPlacement.POST, types);
        } finally {
            exit();
        }
    }

    public void setProperty(Uuid uuid, String propertyName, Object value) {
        ArtifactBase stored = writable(uuid);
        PropertyDescriptor pd = stored.getArtifactDescriptor().getPropertyDescriptor(propertyName);
        // Incoming relations are computed, not stored, so they cannot be set.
        if (pd == null || pd.isIncoming()) {
            throw new RepositoryException("Type " + stored.get_artifactSdmName() + " has no property " + propertyName);
        }
        // A fresh copy without properties is used, so the one property set here is the only one
        // written; store.update copies the rest into the new revision, which is always created.
        ArtifactBase sent = store.load(uuid, ArtifactPartSelector.NO_PROPERTIES);
        sent.setProperty(propertyName, value);
        Map<String, Object> context = enter();
        try {
            RepositoryEvent event = newEvent(EventType.SET_PROPERTY, context);
            event.setArtifact(sent);
            event.setStoredArtifact(stored);
            event.setUuid(uuid);
            List<ArtifactDescriptor> types = Collections.singletonList(stored.getArtifactDescriptor());
            event = dispatcher.fire(event, EventPlacement.PRE, types);
            store.update(sent, false);
            dispatcher.fire(event, EventPlacement.POST, types);
        } finally {
            exit();
        }
    }

    public void deleteArtifact(Uuid uuid) {
        changeState(EventType.DELETE, uuid);
    }

    public void undeleteArtifact(Uuid uuid) {
        changeState(EventType.UNDELETE, uuid);
    }

    public void purgeArtifact(Uuid uuid) {
        changeState(EventType.PURGE, uuid);
    }

    /**
     * DELETE, UNDELETE, PURGE and MOVE_TO_DOMAIN of one artifact.
     */
    private void changeState(EventType type, Uuid uuid) {
        // DELETE and UNDELETE only flip the deleted mark and keep the revision; PURGE removes
        // every row of the artifact.
        ArtifactBase stored = writable(uuid);
        Map<String, Object> context = enter();
        try {
            RepositoryEvent event = newEvent(type, context);
            event.setUuid(uuid);
            event.setStoredArtifact(stored);
            List<ArtifactDescriptor> types = Collections.singletonList(stored.getArtifactDescriptor());
            event = dispatcher.fire(event, EventPlacement.PRE, types);
            if (type == EventType.PURGE) {
                store.purge(uuid);
            } else {
                store.setDeleted(uuid, type == EventType.DELETE);
            }
            dispatcher.fire(event, EventPlacement.POST, types);
        } finally {
            exit();
        }
    }

    public void moveToDomain(Uuid uuid, String domainId) {
        // The target domain is checked before access, so an unknown domain fails even for a caller
        // who may not write.
        checkDomain(domainId);
        ArtifactBase stored = writable(uuid);
        Map<String, Object> context = enter();
        try {
            RepositoryEvent event = newEvent(EventType.MOVE_TO_DOMAIN, context);
            event.setUuid(uuid);
            event.setStoredArtifact(stored);
            event.setDomainId(domainId);
            event.setInPlace(true);
            List<ArtifactDescriptor> types = Collections.singletonList(stored.getArtifactDescriptor());
            event = dispatcher.fire(event, EventPlacement.PRE, types);
            store.setOwnerAndDomain(uuid, null, domainId);
            dispatcher.fire(event, EventPlacement.POST, types);
        } finally {
            exit();
        }
    }

    public ResultStatus changeDataOwnership(List<Uuid> uuids, String owner) {
        ResultStatus status = new ResultStatus();
        List<Uuid> accepted = new ArrayList<Uuid>();
        List<ArtifactDescriptor> types = new ArrayList<ArtifactDescriptor>();
        // Missing and unwritable artifacts are reported in the status instead of thrown; only
        // accepted ones reach the event.
        for (Uuid uuid : uuids) {
            ArtifactBase artifact = store.load(uuid, ArtifactPartSelector.NO_PROPERTIES);
            if (artifact == null) {
                status.getFailInfos().add(new FailInfo(uuid, null, null, "Artifact " + uuid + " does not exist"));
            } else if (!mayWrite(artifact)) {
                status.getFailInfos().add(new FailInfo(uuid, artifact.get_path(), null, "No write access to " + uuid));
            } else {
                accepted.add(uuid);
                types.add(artifact.getArtifactDescriptor());
            }
        }
        Map<String, Object> context = enter();
        try {
            RepositoryEvent event = newEvent(EventType.CHANGE_OWNERSHIP, context);
            event.setUuids(accepted);
            event.setMultiEvent(true);
            event.setResultStatus(status);
            event.setInPlace(true);
            event = dispatcher.fire(event, EventPlacement.PRE, types);
            // Iterates a copy of the uuids the PRE listeners left in the event, so they may narrow
            // the list.
            for (Uuid uuid : new ArrayList<Uuid>(event.getUuids())) {
                store.setOwnerAndDomain(uuid, owner, null);
            }
            event = dispatcher.fire(event, EventPlacement.POST, types);
            // The status as the last POST listener left it, including failures recorded before the
            // events.
            return event.getResultStatus();
        } finally {
            exit();
        }
    }

    public List<PrincipalWithActions> getAcl(Uuid uuid) {
        ArtifactBase artifact = store.load(uuid, ArtifactPartSelector.NO_PROPERTIES);
        // No access check here; an unknown artifact gives an empty list.
        return artifact == null ? new ArrayList<PrincipalWithActions>() : store.acl(artifact.get_localId(), null);
    }

    public void updateAcl(List<Uuid> uuids, List<PrincipalWithActions> acl) {
        changeAcl(EventType.UPDATE_ACL, uuids, acl);
    }

    public void addAcl(List<Uuid> uuids, List<PrincipalWithActions> acl) {
        changeAcl(EventType.ADD_ACL, uuids, acl);
    }

    public void removeAcl(List<Uuid> uuids, List<PrincipalWithActions> acl) {
        changeAcl(EventType.REMOVE_ACL, uuids, acl);
    }

    private void changeAcl(EventType type, List<Uuid> uuids, List<PrincipalWithActions> acl) {
        Map<Uuid, Long> ids = new LinkedHashMap<Uuid, Long>();
        List<ArtifactDescriptor> types = new ArrayList<ArtifactDescriptor>();
        // Every uuid must be writable before any change; one failure throws before events fire or
        // ACLs change.
        for (Uuid uuid : uuids) {
            ArtifactBase stored = writable(uuid);
            ids.put(uuid, stored.get_localId());
            types.add(stored.getArtifactDescriptor());
        }
        Map<String, Object> context = enter();
        try {
            RepositoryEvent event = newEvent(type, context);
            event.setUuids(new ArrayList<Uuid>(uuids));
            event.setInPlace(true);
            event = dispatcher.fire(event, EventPlacement.PRE, types);
            for (Uuid uuid : new ArrayList<Uuid>(event.getUuids())) {
                Long id = ids.get(uuid);
                // UPDATE_ACL replaces all entries, ADD_ACL merges explicit entries, REMOVE_ACL
                // takes actions from default and explicit entries alike.
                if (type == EventType.UPDATE_ACL) {
                    store.replaceAcl(id, acl);
                } else {
                    for (PrincipalWithActions entry : acl) {
                        if (type == EventType.ADD_ACL) {
                            store.grant(id, entry, false);
                        } else {
                            store.revoke(id, entry, null);
                        }
                    }
                }
            }
            // ACL rows changed by the store reach the database before POST listeners run.
            store.session().flush();
            dispatcher.fire(event, EventPlacement.POST, types);
        } finally {
            exit();
        }
    }

    public Pair<List<PrincipalWithActions>, List<PrincipalWithActions>> getDefaultNonDefaultAcl(Uuid uuid) {
        ArtifactBase artifact = store.load(uuid, ArtifactPartSelector.NO_PROPERTIES);
        if (artifact == null) {
            return new Pair<List<PrincipalWithActions>, List<PrincipalWithActions>>(
                    new ArrayList<PrincipalWithActions>(), new ArrayList<PrincipalWithActions>());
        }
        // First the default entries, then the explicit ones.
        return new Pair<List<PrincipalWithActions>, List<PrincipalWithActions>>(
                store.acl(artifact.get_localId(), Boolean.TRUE), store.acl(artifact.get_localId(), Boolean.FALSE));
    }

    public void applyDefaultAcl(Uuid uuid, boolean replace) {
        ArtifactBase artifact = writable(uuid);
        // Properties without relations are loaded so category conditions of the default entries
        // can be tested.
        store.loadParts(artifact, ArtifactPartSelector.NO_RELATIONS);
        if (replace) {
            // With replace, default entries are cleared first; otherwise grant only adds actions
            // to existing default entries.
            store.clearAcl(artifact.get_localId(), Boolean.TRUE);
        }
        applyDefaults(artifact);
        store.session().flush();
    }

    /**
     * Grants the matching default ACEs of the artifact's domain and its parents: a READ ace gives read,
     * a WRITE ace read and write; a role is granted in the artifact's domain.
     */
    private void applyDefaults(ArtifactBase artifact) {
        // The artifact's own domain first, then its parents in the order DomainService returns
        // them.
        List<String> domainIds = new ArrayList<String>();
        domainIds.add(artifact.get_domainId());
        for (Domain parent : domainService.getParentDomains(artifact.get_domainId())) {
            domainIds.add(parent.getDomainId());
        }
        Set<String> categories = categoryKeys(artifact);
        // An empty type list disables type filtering in getDefaultAcl; aceMatches tests all
        // conditions.
        for (DefaultAce ace : getDefaultAcl(Collections.<String>emptyList(), domainIds)) {
            if (aceMatches(ace, artifact.getArtifactDescriptor(), categories)) {
                // A WRITE ace grants read and write; any other action grants read only.
                List<Action> actions = Action.WRITE.equals(ace.getAction()) ? Arrays.asList(Action.READ, Action.WRITE)
                        : Arrays.asList(Action.READ);
                PrincipalWithActions entry = new PrincipalWithActions(ace.getName(), ace.getCategory(), actions);
                if (PrincipalCategory.ROLE.equals(ace.getCategory())) {
                    entry.setRoleDomainId(artifact.get_domainId());
                }
                // Stored with the default mark, so replace and getDefaultNonDefaultAcl can tell
                // these entries apart.
                store.grant(artifact.get_localId(), entry, true);
            }
        }
    }

    /**
     * taxonomy#value of every category of the artifact (bag and category properties), as far as loaded.
     */
    private static Set<String> categoryKeys(ArtifactBase artifact) {
        List<Category> all = new ArrayList<Category>();
        // The bag may be null when not loaded; both its plain and grouped categories count.
        CategoryBag bag = artifact.getCategoryBag();
        if (bag != null) {
            all.addAll(bag.getCategories());
            for (CategoryGroup group : bag.getCategoryGroups()) {
                all.addAll(group.getCategories());
            }
        }
        for (PropertyDescriptor pd : artifact.getArtifactDescriptor().enumerateCategories()) {
            for (Object value : artifact.getMultiProperty(pd.getPropertyName())) {
                all.add((Category) value);
            }
        }
        Set<String> keys = new HashSet<String>();
        for (Category category : all) {
            // The key uses taxonomy and value, not the category name, matching the taxUri and
            // value of a condition.
            keys.add(category.getTaxonomyURI() + "#" + category.getVal());
        }
        return keys;
    }

    private static boolean aceMatches(DefaultAce ace, ArtifactDescriptor type, Set<String> categories) {
        // Every condition must hold for the ace to apply; an ace without conditions always
        // applies.
        if (ace.getConditions() != null) {
            for (DefaultAceCondition condition : ace.getConditions()) {
                boolean holds = DefaultAceCondition.ConditionCategory.RESOURCE_TYPE.equals(condition.getCategory())
                        ? type.isInstanceOf(condition.getValue())
                        : categories.contains(condition.getTaxUri() + "#" + condition.getValue());
                // IS needs the test to be true, any other operator needs it false. Example: a type
                // condition with IS on an artifact of another type rejects the ace.
                if (holds != DefaultAceCondition.Operator.IS.equals(condition.getOperator())) {
                    return false;
                }
            }
        }
        return true;
    }

    public List<DefaultAce> getDefaultAcl(List<String> resourceTypes, List<String> domainIds) {
        List<DefaultAce> result = new ArrayList<DefaultAce>();
        // Aces are gathered domain by domain; the same ace from two domains is listed twice.
        for (String domainId : domainIds) {
            List<DefaultAce> aces = domainService.getDefaultAces(domainId);
            if (aces == null) {
                continue;
            }
            for (DefaultAce ace : aces) {
                if (resourceTypes.isEmpty() || namesType(ace, resourceTypes)) {
                    result.add(ace);
                }
            }
        }
        return result;
    }

    /**
     * True when the ace has no positive resource type condition, or one naming a listed type.
     */
    private static boolean namesType(DefaultAce ace, Collection<String> resourceTypes) {
        // Example: an ace with positive type conditions for A and B matches a list containing B,
        // fails for a list containing only C, and an ace with no positive type condition matches
        // any list.
        boolean typed = false;
        if (ace.getConditions() != null) {
            for (DefaultAceCondition condition : ace.getConditions()) {
                if (DefaultAceCondition.ConditionCategory.RESOURCE_TYPE.equals(condition.getCategory())
                        && DefaultAceCondition.Operator.IS.equals(condition.getOperator())) {
                    if (resourceTypes.contains(condition.getValue())) {
                        return true;
                    }
                    typed = true;
                }
            }
        }
        return !typed;
    }

    public boolean testAccess(Uuid uuid, Action action) {
        ArtifactBase artifact = store.load(uuid, ArtifactPartSelector.NO_PROPERTIES);
        // Unknown artifacts give false.
        return artifact != null && canAccess(artifact, action);
    }

    public boolean isInRole(String domainId, String role) {
        return SecurityContext.current().isInRole(role, domainId);
    }

    public Map<String, Object> getRepositoryCallContext() {
        // Created lazily with depth 0; enter adds to the depth, this method does not.
        CallContext context = callContext.get();
        if (context == null) {
            context = new CallContext();
            callContext.set(context);
        }
        return context.data;
    }

    private Map<String, Object> enter() {
        // A nested call reuses the outer context, so its events share the same data map.
        Map<String, Object> data = getRepositoryCallContext();
        callContext.get().depth++;
        return data;
    }

    private void exit() {
        CallContext context = callContext.get();
        // Removed when the outermost call ends, so the next call on this thread starts with a
        // fresh map.
        if (--context.depth == 0) {
            callContext.remove();
        }
    }

    private static RepositoryEvent newEvent(EventType type, Map<String, Object> context) {
        RepositoryEvent event = new RepositoryEvent(type);
        event.setRepositoryCallContextData(context);
        return event;
    }

    /**
     * The access rule of the security module; artifacts of system types (taxonomies) are readable by all.
     */
    private boolean canAccess(ArtifactBase artifact, Action action) {
        // Reading artifacts of the system model needs no ACL; any other case asks the checker with
        // owner, domain and all ACL entries.
        if (Action.READ.equals(action) && artifact.getArtifactDescriptor().getSdmModel() == SdmModelType.SYSTEM) {
            return true;
        }
        return accessChecker.hasAccess(SecurityContext.current(), artifact.get_owner(), artifact.get_domainId(),
                store.acl(artifact.get_localId(), null), action);
    }

    /**
     * True when the caller may write the artifact. A change made by an event listener, inside another
     * repository operation, is not checked again: that operation was.
     */
    private boolean mayWrite(ArtifactBase artifact) {
        CallContext context = callContext.get();
        // && binds before ||: a nested call on this thread passes, otherwise WRITE access is
        // checked.
        return context != null && context.depth > 0 || canAccess(artifact, Action.WRITE);
    }

    /**
     * The stored artifact (system attributes only) if the caller may write it; else an exception.
     */
    private ArtifactBase writable(Uuid uuid) {
        // Loaded without properties; a null uuid is reported as a missing artifact.
        ArtifactBase artifact = uuid == null ? null : store.load(uuid, ArtifactPartSelector.NO_PROPERTIES);
        if (artifact == null) {
            throw new RepositoryException("Artifact " + uuid + " does not exist");
        }
        if (!mayWrite(artifact)) {
            throw new RepositoryException("No write access to artifact " + uuid);
        }
        return artifact;
    }

    private void checkDomain(String domainId) {
        // A domain unknown to DomainService stops the operation.
        if (domainService.getDomain(domainId) == null) {
            throw new RepositoryException("Unknown domain " + domainId);
        }
    }
}
