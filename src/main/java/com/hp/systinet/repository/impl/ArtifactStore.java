/*
 * Reads and writes artifacts through the current Hibernate session as five kinds of rows: the
 * artifact row, a per-revision copy of it, property rows keyed by revision, relation rows valid
 * over a range of source revisions, and ACL rows. Reads find the rows, evict them so that later
 * changes to the objects are never flushed, set the end of validity of the revision and fill the
 * selected properties. Writes change the attached row, rewrite the initialized properties and
 * relations for the target revision, then copy the row into the revision table and evict it. The
 * ACL methods work on the rows of one resource id and match entries by principal category, name
 * and role domain.
 */
package com.hp.systinet.repository.impl;

import com.hp.systinet.repository.exceptions.RepositoryException;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;
import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;
import com.hp.systinet.repository.sdm.generated.artifacts.sys.TaxonomyArtifact;
import com.hp.systinet.repository.sdm.properties.Relation;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.properties.support.RelationImpl;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.sdm.propertytypes.CategoryBag;
import com.hp.systinet.repository.sdm.propertytypes.CategoryGroup;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.security.acl.Action;
import com.hp.systinet.security.acl.PrincipalCategory;
import com.hp.systinet.security.acl.PrincipalWithActions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Hibernate storage of artifacts in the current session: rows of {@code artifactBase},
 * {@code artifactBaseHistory}, {@code daoProperty}, {@code daoRelation} and {@code daoAcl}.
 * Artifacts handed out are detached (evicted); callers run inside a transaction.
 */
public class ArtifactStore {

    /**
     * Column list used on both sides of the insert ... select in snapshot, so the revision table
     * gets the same columns in the same order as the current row; a column added to one table is
     * copied only once it is listed here.
     */
    private static final String HISTORY_COLUMNS = "id, uuid, m_sdmName, m_path, m_revision_number, "
            + "m_revision_timestamp, m_change_timestamp, m_owner, m_ownerLowerCase, m_domainId, m_deleted, d_name, d_description";

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Every method goes through this session, and RepositoryServiceImpl runs its own queries and
     * flushes on it too, so all work of one transaction shares one first-level cache; that sharing
     * is why entities are evicted before they are handed out.
     */
    Session session() {
        return sessionFactory.getCurrentSession();
    }

    /**
     * The stored artifact, detached, with the selected parts loaded; null if unknown.
     */
    ArtifactBase load(Uuid uuid, ArtifactPartSelector selector) {
        // The entity comes back attached, so it is evicted before any setter runs; otherwise the
        // validity end and the loaded properties would be written back on the next flush.
        ArtifactBase artifact = findEntity(uuid);
        if (artifact != null) {
            session().evict(artifact);
            // The current revision has no later one, so its validity ends now; revisions returned
            // by history get their end in detach.
            artifact.set_revisionTimestampTo(new Date());
            loadParts(artifact, selector);
        }
        return artifact;
    }

    /**
     * The stored artifact attached to the session (changes are written on flush); null if unknown.
     */
    ArtifactBase findEntity(Uuid uuid) {
        // Matches on the uuid attribute of the entity name; uniqueResult fails when more than one
        // row matches, so a uuid is expected to occur once among current rows.
        return (ArtifactBase) session().createCriteria("artifactBase").add(Restrictions.eq("_uuid", uuid)).uniqueResult();
    }

    /**
     * Stored revisions of the artifact, ascending, detached, with the selected parts loaded.
     */
    @SuppressWarnings("unchecked")
    List<ArtifactBase> history(Uuid uuid, ArtifactPartSelector selector) {
        // Every stored revision of the artifact, oldest first; each one is detached in turn so it
        // carries its own validity end.
        List<ArtifactBase> revisions = session().createQuery(
                "from artifactBaseHistory h where h._uuid = :uuid order by h._revision").setParameter("uuid", uuid).list();
        for (ArtifactBase revision : revisions) {
            detach(revision, selector);
        }
        return revisions;
    }

    /**
     * Evicts a loaded artifact, sets the end of validity of its revision and loads the selected parts.
     */
    void detach(ArtifactBase artifact, ArtifactPartSelector selector) {
        session().evict(artifact);
        // Looks up the timestamp of the next revision of the same local id. Example: revision 3,
        // with revision 4 stored at time T, ends at T minus 1 ms; the latest revision finds no row
        // and ends now.
        Date next = (Date) session().createQuery("select h._revisionTimestamp from artifactBaseHistory h "
                + "where h._localId = :id and h._revision = :rev").setParameter("id", artifact.get_localId())
                .setParameter("rev", artifact.get_revision() + 1).uniqueResult();
        artifact.set_revisionTimestampTo(next == null ? new Date() : new Date(next.getTime() - 1));
        loadParts(artifact, selector);
    }

    /**
     * Loads into the artifact the selected properties that are not yet initialized, at its revision.
     * On an unsaved artifact they are marked initialized without values.
     */
    @SuppressWarnings("unchecked")
    void loadParts(ArtifactBase artifact, ArtifactPartSelector selector) {
        // Only selected properties that are not yet initialized are collected, so a second call
        // with a wider selector loads just the missing ones and keeps values already set on the
        // object.
        List<PropertyDescriptor> wanted = new ArrayList<PropertyDescriptor>();
        for (PropertyDescriptor pd : artifact.getArtifactDescriptor().enumerateProperties()) {
            if (selector.selects(pd) && !artifact.isPropertyInitialized(pd.getPropertyName())) {
                wanted.add(pd);
            }
        }
        if (wanted.isEmpty()) {
            return;
        }
        // Rows grouped by property name; the query's order by name and index keeps each list in
        // value order.
        Map<String, List<PropertyRow>> rows = new HashMap<String, List<PropertyRow>>();
        Map<String, List<Relation>> relations = new HashMap<String, List<Relation>>();
        // An unsaved artifact has no local id and no rows, so both queries are skipped and the
        // loop below sets empty lists, nulls or an unset bag.
        if (artifact.get_localId() != null) {
            // Property rows are stored per revision (update copies them all into a new revision),
            // so only rows of exactly this revision are read.
            for (PropertyRow row : (List<PropertyRow>) session().createQuery("from daoProperty p where p.resourceId = :id "
                    + "and p.revision = :rev order by p.propName, p.idx").setParameter("id", artifact.get_localId())
                    .setParameter("rev", artifact.get_revision()).list()) {
                listOf(rows, row.propName).add(row);
            }
            // A relation row belongs to every source revision in its range, open ended when
            // sourceRevisionTo is null. Example: a row from revision 2 closed at 4 is loaded for
            // revisions 2, 3 and 4 but not 5; creation time and id keep insertion order.
            for (RelationRow row : (List<RelationRow>) session().createQuery("from daoRelation r where r.sourceId = :id "
                    + "and r.sourceRevision <= :rev and (r.sourceRevisionTo is null or r.sourceRevisionTo >= :rev) "
                    + "order by r.createdOn, r.id").setParameter("id", artifact.get_localId())
                    .setParameter("rev", artifact.get_revision()).list()) {
                // This artifact is the source; a target revision is passed only for exact
                // relations, latest ones get null. incoming() passes false in the fourth position
                // where this passes true.
                listOf(relations, row.rtype).add(new RelationImpl(artifact.get_uuid(), row.rtype, row.targetUuid, true,
                        row.targetDeleted, RelationRow.STATE_EXACT.equals(row.state) ? row.targetRevision : null));
            }
        }
        for (PropertyDescriptor pd : wanted) {
            String name = pd.getPropertyName();
            boolean multiple = pd.getPropertyCardinality().isMultiple();
            // Incoming relations are built from other artifacts' current rows (not obsolete,
            // source not deleted), not from rows of this revision.
            if (pd.isIncoming()) {
                artifact.setProperty(name, artifact.get_localId() == null ? new ArrayList<Relation>() : incoming(artifact));
            } else if (pd.isRelationship()) {
                List<Relation> values = relations.containsKey(name) ? relations.get(name) : new ArrayList<Relation>();
                // A single-valued relation takes the first loaded relation, or null when there is
                // none.
                artifact.setProperty(name, multiple ? values : values.isEmpty() ? null : values.get(0));
            } else if (pd.getKind() == PropertyDescriptor.Kind.CATEGORY_BAG) {
                // A stored artifact always gets a bag, empty when it has no rows; an unsaved one
                // gets null.
                artifact.setProperty(name, artifact.get_localId() == null ? null : toBag(rows.get(name)));
            } else if (!"name".equals(name) && !"description".equals(name)) {
                List<Object> values = new ArrayList<Object>();
                if (rows.containsKey(name)) {
                    for (PropertyRow row : rows.get(name)) {
                        // Each row yields its category if it has one, otherwise its string, which
                        // may be null.
                        values.add(row.value());
                    }
                }
                artifact.setProperty(name, multiple ? values : values.isEmpty() ? null : values.get(0));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private List<Relation> incoming(ArtifactBase artifact) {
        List<Relation> result = new ArrayList<Relation>();
        for (Object[] pair : (List<Object[]>) session().createQuery("select r, s._uuid from daoRelation r, artifactBase s "
                + "where r.targetId = :id and r.sourceId = s._localId and r.obsolete = false and r.deleted = false "
                + "order by r.createdOn, r.id").setParameter("id", artifact.get_localId()).list()) {
            RelationRow row = (RelationRow) pair[0];
            // Reversed roles: the other artifact is the source and this one the target.
            result.add(new RelationImpl((Uuid) pair[1], row.rtype, artifact.get_uuid(), false, row.targetDeleted,
                    RelationRow.STATE_EXACT.equals(row.state) ? row.targetRevision : null));
        }
        return result;
    }

    /**
     * Rows without a group index become plain categories; a row with group index n goes into group
     * n, with empty groups added up to that index. Example: rows with group null, 0 and 2 give one
     * plain category and three groups, group 1 empty.
     */
    private static CategoryBag toBag(List<PropertyRow> rows) {
        CategoryBag bag = new CategoryBag();
        if (rows != null) {
            for (PropertyRow row : rows) {
                if (row.grp == null) {
                    bag.getCategories().add(row.category);
                } else {
                    while (bag.getCategoryGroups().size() <= row.grp) {
                        bag.getCategoryGroups().add(new CategoryGroup());
                    }
                    bag.getCategoryGroups().get(row.grp).getCategories().add(row.category);
                }
            }
        }
        return bag;
    }

    /**
     * Returns the list stored under the key, creating and storing an empty one on first use.
     */
    private static <T> List<T> listOf(Map<String, List<T>> map, String key) {
        List<T> list = map.get(key);
        if (list == null) {
            list = new ArrayList<T>();
            map.put(key, list);
        }
        return list;
    }

    /**
     * Stores a new artifact (revision 1) with its initialized properties and relations; it stays detached.
     */
    void insert(ArtifactBase artifact) {
        // Taxonomies are saved under their own entity name; writeParts and snapshot read
        // get_localId, so they run after the save.
        session().save(artifact instanceof TaxonomyArtifact ? "taxonomyArtifact" : "artifactBase", artifact);
        // Entity and sent are the same object here, so the new artifact's own initialized
        // properties and relations are written at its revision.
        writeParts(artifact, artifact, artifact.get_revision());
        snapshot(artifact);
        // Evicted after snapshot has flushed it, so the caller's object stays detached and later
        // changes to it are not stored.
        session().evict(artifact);
    }

    /**
     * Stores the initialized properties of the sent artifact as a new revision, or in place. The sent
     * artifact gets the new revision number and timestamps.
     */
    void update(ArtifactBase sent, boolean inPlace) {
        // RepositoryServiceImpl calls writable first, which fails for an unknown uuid, so a stored
        // entity is found here.
        ArtifactBase entity = findEntity(sent.get_uuid());
        int oldRevision = entity.get_revision();
        // Example: stored revision 3 gives new revision 4; in place the rows of revision 3 are
        // overwritten.
        int revision = inPlace ? oldRevision : oldRevision + 1;
        long now = System.currentTimeMillis();
        if (!inPlace) {
            // A new revision starts as a full copy of the previous revision's property rows, so
            // properties not initialized on sent keep their values; writeParts then replaces the
            // initialized ones. Relations need no copy because their rows span revision ranges.
            for (PropertyRow row : propertyRows(entity.get_localId(), oldRevision)) {
                session().save("daoProperty", new PropertyRow(row.resourceId, revision, row.propName, row.idx, row.grp,
                        row.value()));
            }
            entity.set_revision(revision);
            entity.set_revisionTimestamp(new Date(now));
        }
        // The change timestamp moves on every update, the revision timestamp only with a new
        // revision.
        entity.set_changeTimestamp(now);
        // Name and description are always taken from sent, unlike other properties, which are
        // written only when initialized on sent.
        entity.setName(sent.getName());
        entity.setDescription(sent.getDescription());
        // Taxonomy content is replaced only when sent carries some; null keeps the stored content.
        if (sent instanceof TaxonomyArtifact && ((TaxonomyArtifact) sent).getContent() != null) {
            ((TaxonomyArtifact) entity).setContent(((TaxonomyArtifact) sent).getContent());
        }
        // The attached entity gives the local id and descriptor, sent gives the values; the
        // revision written is the new one, or the old one in place.
        writeParts(entity, sent, revision);
        snapshot(entity);
        session().evict(entity);
        // sent is detached, so the new revision and timestamps are copied onto it for the caller.
        sent.set_revision(entity.get_revision());
        sent.set_revisionTimestamp(entity.get_revisionTimestamp());
        sent.set_changeTimestamp(now);
    }

    @SuppressWarnings("unchecked")
    private List<PropertyRow> propertyRows(Long resourceId, int revision) {
        return session().createQuery("from daoProperty p where p.resourceId = :id and p.revision = :rev")
                .setParameter("id", resourceId).setParameter("rev", revision).list();
    }

    /**
     * Writes the initialized properties and relations of {@code sent} for the stored artifact {@code entity}.
     */
    private void writeParts(ArtifactBase entity, ArtifactBase sent, int revision) {
        ArtifactDescriptor descriptor = entity.getArtifactDescriptor();
        for (PropertyDescriptor pd : descriptor.enumerateProperties()) {
            String name = pd.getPropertyName();
            // Incoming relations, name, description and properties not initialized on sent are
            // skipped; a skipped property keeps whatever rows this revision already has.
            if (pd.isIncoming() || "name".equals(name) || "description".equals(name) || !sent.isPropertyInitialized(name)) {
                continue;
            }
            if (pd.isRelationship()) {
                // Relations are read as a list, so a single-valued relation property is written
                // the same way as a multiple one.
                writeRelations(entity, name, sent.getMultiRelationProperty(name), revision);
            } else {
                writeProperty(entity.get_localId(), revision, pd, sent.getProperty(name));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void writeProperty(Long resourceId, int revision, PropertyDescriptor pd, Object value) {
        // Flushes pending saves, such as the rows update copied into the new revision, so the bulk
        // delete that follows sees them and removes them too.
        session().flush();
        // All rows of this property at this revision are removed first; a null value therefore
        // leaves the property without rows.
        session().createQuery("delete from daoProperty p where p.resourceId = :id and p.revision = :rev and p.propName = :name")
                .setParameter("id", resourceId).setParameter("rev", revision).setParameter("name", pd.getPropertyName())
                .executeUpdate();
        String name = pd.getPropertyName();
        // Plain categories come first, then each group's categories, with the index running on
        // across them. Example: two plain categories and a group of one give indexes 0 and 1 with
        // no group, then index 2 with group 0.
        if (value instanceof CategoryBag) {
            CategoryBag bag = (CategoryBag) value;
            int idx = 0;
            for (Category category : bag.getCategories()) {
                session().save("daoProperty", new PropertyRow(resourceId, revision, name, idx++, null, category));
            }
            for (int grp = 0; grp < bag.getCategoryGroups().size(); grp++) {
                for (Category category : bag.getCategoryGroups().get(grp).getCategories()) {
                    session().save("daoProperty", new PropertyRow(resourceId, revision, name, idx++, grp, category));
                }
            }
        } else if (value != null) {
            // A single value is wrapped in a one-element list; only strings, categories and null
            // elements are stored, any other element type throws.
            List<Object> values = value instanceof List ? (List<Object>) value : java.util.Collections.singletonList(value);
            for (int idx = 0; idx < values.size(); idx++) {
                Object v = values.get(idx);
                if (v != null && !(v instanceof String) && !(v instanceof Category)) {
                    throw new RepositoryException("Unsupported value of property " + name + ": " + v);
                }
                session().save("daoProperty", new PropertyRow(resourceId, revision, name, idx, null, v));
            }
        }
    }

    /**
     * Makes the current relations of the property those to the given targets, effective from the revision.
     */
    @SuppressWarnings("unchecked")
    private void writeRelations(ArtifactBase source, String property, List<Relation> wanted, int revision) {
        // The wanted relations without nulls; entries are removed as existing rows are matched, so
        // what is left must be inserted.
        List<Relation> toAdd = new ArrayList<Relation>();
        for (Relation relation : wanted) {
            if (relation != null) {
                toAdd.add(relation);
            }
        }
        long now = System.currentTimeMillis();
        // Rows still current for this property; obsolete rows belong to earlier revisions and are
        // not touched.
        for (RelationRow row : (List<RelationRow>) session().createQuery("from daoRelation r where r.sourceId = :id "
                + "and r.rtype = :name and r.obsolete = false").setParameter("id", source.get_localId())
                .setParameter("name", property).list()) {
            Relation kept = null;
            // A row and a wanted relation match on target uuid alone; the first match is taken.
            for (Relation relation : toAdd) {
                if (row.targetUuid.equals(relation.getTargetId())) {
                    kept = relation;
                    break;
                }
            }
            if (kept != null) {
                toAdd.remove(kept);
            } else if (row.sourceRevision >= revision) {
                session().delete("daoRelation", row);
            } else {
                row.sourceRevisionTo = revision - 1;
                row.obsolete = true;
                row.obsoletedOn = now;
            }
        }
        for (Relation relation : toAdd) {
            // A relation with no target uuid or an unknown target throws.
            ArtifactBase target = relation.getTargetId() == null ? null : findEntity(relation.getTargetId());
            if (target == null) {
                throw new RepositoryException("Relation " + property + " of " + source.get_uuid()
                        + " points to an unknown artifact " + relation.getTargetId());
            }
            RelationRow row = new RelationRow();
            row.sourceId = source.get_localId();
            row.targetId = target.get_localId();
            row.sourceRevision = revision;
            row.targetPath = target.get_path();
            row.targetUuid = target.get_uuid();
            row.rtype = property;
            row.state = relation.isExact() ? RelationRow.STATE_EXACT : RelationRow.STATE_LATEST;
            row.targetRevision = relation.isExact() ? relation.getTargetRevision() : null;
            // Deleted flags are copied from the current state of source and target; setDeleted
            // keeps them in step afterwards.
            row.deleted = source.is_deleted();
            row.targetDeleted = target.is_deleted();
            row.createdOn = now;
            session().save("daoRelation", row);
            // The target was loaded attached and is evicted; a relation to itself returns the
            // source entity, which must stay attached until its own evict.
            if (target != source) {
                session().evict(target);
            }
        }
    }

    /**
     * Copies the current row of the stored artifact into its revision row (replacing an older copy).
     */
    void snapshot(ArtifactBase entity) {
        // The flush writes pending changes of the entity so the SQL copy sees them; deleting this
        // revision's copy first lets repeated snapshots of one revision (in place updates, delete
        // flag, owner or domain changes) replace it.
        session().flush();
        session().createSQLQuery("delete from ry_resource_Rev where id = :id and m_revision_number = :rev")
                .setParameter("id", entity.get_localId()).setParameter("rev", entity.get_revision()).executeUpdate();
        session().createSQLQuery("insert into ry_resource_Rev (" + HISTORY_COLUMNS + ") select " + HISTORY_COLUMNS
                + " from ry_resource where id = :id").setParameter("id", entity.get_localId()).executeUpdate();
    }

    /**
     * Marks the artifact deleted or not, in its row, its revision row and its relations.
     */
    void setDeleted(Uuid uuid, boolean deleted) {
        // The revision does not change: the flag goes into the current row and, through snapshot,
        // into the copy of the current revision.
        ArtifactBase entity = findEntity(uuid);
        entity.set_deleted(deleted);
        entity.set_changeTimestamp(System.currentTimeMillis());
        // Relation rows carry flags for both ends: deleted when this artifact is the source,
        // targetDeleted when it is the target.
        session().createQuery("update daoRelation set deleted = :d where sourceId = :id")
                .setParameter("d", deleted).setParameter("id", entity.get_localId()).executeUpdate();
        session().createQuery("update daoRelation set targetDeleted = :d where targetId = :id")
                .setParameter("d", deleted).setParameter("id", entity.get_localId()).executeUpdate();
        snapshot(entity);
        session().evict(entity);
    }

    /**
     * Sets owner and/or domain (null = unchanged) in place.
     */
    void setOwnerAndDomain(Uuid uuid, String owner, String domainId) {
        // Owner and domain change in place; the revision stays the same and its copy is rewritten
        // by snapshot.
        ArtifactBase entity = findEntity(uuid);
        if (owner != null) {
            entity.set_owner(owner);
        }
        if (domainId != null) {
            entity.set_domainId(domainId);
        }
        entity.set_changeTimestamp(System.currentTimeMillis());
        snapshot(entity);
        session().evict(entity);
    }

    /**
     * Removes the artifact with all its revisions, properties, relations and ACL.
     */
    void purge(Uuid uuid) {
        ArtifactBase entity = findEntity(uuid);
        Long id = entity.get_localId();
        // Relations in both directions are removed, so other artifacts lose their relations to
        // this one; child rows go before the artifact row, which is deleted and flushed last.
        session().createQuery("delete from daoRelation where sourceId = :id or targetId = :id").setParameter("id", id).executeUpdate();
        session().createQuery("delete from daoProperty where resourceId = :id").setParameter("id", id).executeUpdate();
        session().createQuery("delete from daoAcl where resourceId = :id").setParameter("id", id).executeUpdate();
        session().createQuery("delete from artifactBaseHistory where _localId = :id").setParameter("id", id).executeUpdate();
        session().delete(entity);
        session().flush();
    }

    /**
     * The stored ACL entries of the artifact.
     */
    @SuppressWarnings("unchecked")
    List<AclRow> aclRows(Long resourceId) {
        // Ordered by id, that is the order the rows were stored.
        return session().createQuery("from daoAcl a where a.resourceId = :id order by a.id").setParameter("id", resourceId).list();
    }

    /**
     * The ACL entries as principals with actions; default or explicit ones only when {@code defaults} is not null.
     */
    List<PrincipalWithActions> acl(Long resourceId, Boolean defaults) {
        List<PrincipalWithActions> result = new ArrayList<PrincipalWithActions>();
        for (AclRow row : aclRows(resourceId)) {
            // A null filter keeps both kinds; otherwise the Boolean is unboxed and compared with
            // the row's default mark.
            if (defaults == null || defaults == row.defaultAce) {
                result.add(toEntry(row));
            }
        }
        return result;
    }

    private static PrincipalWithActions toEntry(AclRow row) {
        // READ comes before WRITE in the actions, whatever order they were granted in.
        List<Action> actions = new ArrayList<Action>();
        if (row.canRead) {
            actions.add(Action.READ);
        }
        if (row.canWrite) {
            actions.add(Action.WRITE);
        }
        PrincipalWithActions entry = new PrincipalWithActions(row.principalName,
                PrincipalCategory.valueOf(row.principalCategory), actions);
        entry.setRoleDomainId(row.roleDomainId);
        return entry;
    }

    /**
     * Adds the actions of the entry to the matching stored entry of the same kind (default or explicit),
     * or stores a new one.
     */
    void grant(Long resourceId, PrincipalWithActions entry, boolean defaultAce) {
        // Only READ and WRITE are taken from the entry; any other action is ignored.
        boolean read = entry.getActions().contains(Action.READ);
        boolean write = entry.getActions().contains(Action.WRITE);
        AclRow row = find(resourceId, entry, defaultAce);
        // Grants merge only: a stored read-only row granted WRITE becomes read and write; nothing
        // is ever removed here.
        if (row != null) {
            row.canRead |= read;
            row.canWrite |= write;
        } else if (read || write) {
            row = new AclRow();
            row.resourceId = resourceId;
            row.principalCategory = entry.getPrincipalCategory().getCategory();
            row.principalName = entry.getPrincipal();
            row.roleDomainId = entry.getRoleDomainId();
            row.canRead = read;
            row.canWrite = write;
            row.defaultAce = defaultAce;
            session().save("daoAcl", row);
        }
    }

    /**
     * Makes the entries the whole ACL: stored entries equal to a given one stay (with their default mark),
     * the others are deleted, and the remaining given ones are stored as explicit entries.
     */
    void replaceAcl(Long resourceId, List<PrincipalWithActions> acl) {
        // Works on a copy so the caller's list is not changed; each stored row that equals a given
        // entry (by PrincipalWithActions equality) consumes that entry and stays.
        List<PrincipalWithActions> toAdd = new ArrayList<PrincipalWithActions>(acl);
        for (AclRow row : aclRows(resourceId)) {
            if (!toAdd.remove(toEntry(row))) {
                session().delete("daoAcl", row);
            }
        }
        for (PrincipalWithActions entry : toAdd) {
            // Given entries that matched no stored row are granted as explicit entries.
            grant(resourceId, entry, false);
        }
    }

    /**
     * Takes the actions of the entry (all actions when it names none) from the matching stored entries,
     * deleting those left without any; {@code defaults} null means both kinds.
     */
    void revoke(Long resourceId, PrincipalWithActions entry, Boolean defaults) {
        // No actions named means every action is taken away.
        boolean all = entry.getActions() == null || entry.getActions().isEmpty();
        for (AclRow row : aclRows(resourceId)) {
            if (matches(row, entry) && (defaults == null || defaults == row.defaultAce)) {
                // With all set both flags are cleared and contains is never called on a null list;
                // otherwise only the named actions are cleared. Example: read and write, revoke
                // WRITE, leaves read.
                row.canRead &= !all && !entry.getActions().contains(Action.READ);
                row.canWrite &= !all && !entry.getActions().contains(Action.WRITE);
                // A row left with neither action is removed instead of kept empty.
                if (!row.canRead && !row.canWrite) {
                    session().delete("daoAcl", row);
                }
            }
        }
    }

    /**
     * Deletes the stored entries; {@code defaults} null means both kinds.
     */
    void clearAcl(Long resourceId, Boolean defaults) {
        for (AclRow row : aclRows(resourceId)) {
            if (defaults == null || defaults == row.defaultAce) {
                session().delete("daoAcl", row);
            }
        }
    }

    /**
     * The first row of the wanted kind with the same principal; the ACL is queried again on each
     * call.
     */
    private AclRow find(Long resourceId, PrincipalWithActions entry, boolean defaultAce) {
        for (AclRow row : aclRows(resourceId)) {
            if (matches(row, entry) && row.defaultAce == defaultAce) {
                return row;
            }
        }
        return null;
    }

    /**
     * A null role domain matches only a null role domain on the entry.
     */
    private static boolean matches(AclRow row, PrincipalWithActions entry) {
        return row.principalCategory.equals(entry.getPrincipalCategory().getCategory())
                && row.principalName.equals(entry.getPrincipal())
                && (row.roleDomainId == null ? entry.getRoleDomainId() == null : row.roleDomainId.equals(entry.getRoleDomainId()));
    }
}
