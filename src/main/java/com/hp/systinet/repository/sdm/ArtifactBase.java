package com.hp.systinet.repository.sdm;

import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;
import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;
import com.hp.systinet.repository.sdm.properties.Relation;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.properties.support.RelationImpl;
import com.hp.systinet.repository.sdm.propertytypes.CategoryBag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An artifact of the repository: system attributes (names starting with {@code _}), name, description,
 * and the properties of its type that are loaded (initialized). Instances handed out by the repository
 * are detached copies; changes are stored by {@link com.hp.systinet.repository.RepositoryService}.
 * New artifacts come from {@link ArtifactRegistry#newArtifact(String)}.
 */
public class ArtifactBase implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long _localId;
    private Long _historyId;
    private Uuid _uuid;
    private String _artifactSdmName;
    private String _path;
    private Integer _revision;
    private Date _revisionTimestamp;
    private Date _revisionTimestampTo;
    private long _changeTimestamp;
    private String _owner;
    private String _ownerLowerCase;
    private String _domainId;
    private boolean _deleted;
    private String name;
    private String description;

    private Map<String, Object> properties = new HashMap<String, Object>();
    private Set<String> initialized = new HashSet<String>();

    /** Database id of the artifact. */
    public Long get_localId() {
        return _localId;
    }

    public Uuid get_uuid() {
        return _uuid;
    }

    /**
     * Presets the uuid of a new artifact (otherwise the repository makes one).
     */
    public void set_uuid(Uuid uuid) {
        this._uuid = uuid;
    }

    public String get_artifactSdmName() {
        return _artifactSdmName;
    }

    public void set_artifactSdmName(String sdmName) {
        this._artifactSdmName = sdmName;
    }

    /** Path of the artifact: {@code /<sdmName>/<uuid>}. */
    public String get_path() {
        return _path;
    }

    public void set_path(String path) {
        this._path = path;
    }

    public Integer get_revision() {
        return _revision;
    }

    public void set_revision(Integer revision) {
        this._revision = revision;
    }

    /** When this revision was created. */
    public Date get_revisionTimestamp() {
        return _revisionTimestamp;
    }

    public void set_revisionTimestamp(Date timestamp) {
        this._revisionTimestamp = timestamp;
    }

    /** End of validity of this revision (the next one's timestamp minus 1 ms; now for the current one). */
    public Date get_revisionTimestampTo() {
        return _revisionTimestampTo;
    }

    public void set_revisionTimestampTo(Date timestamp) {
        this._revisionTimestampTo = timestamp;
    }

    /** Epoch millis of the last change of any kind. */
    public long get_changeTimestamp() {
        return _changeTimestamp;
    }

    public void set_changeTimestamp(long changeTimestamp) {
        this._changeTimestamp = changeTimestamp;
    }

    public String get_owner() {
        return _owner;
    }

    /**
     * Sets the owner (an encoded name for groups and roles); for a new artifact it presets the owner.
     */
    public void set_owner(String owner) {
        this._owner = owner;
        this._ownerLowerCase = owner == null ? null : owner.toLowerCase();
    }

    public String get_ownerLowerCase() {
        return _ownerLowerCase;
    }

    public String get_domainId() {
        return _domainId;
    }

    /**
     * Sets the domain; for a new artifact it presets the domain (otherwise the default domain).
     */
    public void set_domainId(String domainId) {
        this._domainId = domainId;
    }

    public boolean is_deleted() {
        return _deleted;
    }

    public void set_deleted(boolean deleted) {
        this._deleted = deleted;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The value of a property: a String, Category, CategoryBag or Relation, or a List of them for
     * multiple properties; null when unset or not loaded.
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String propertyName) {
        if ("name".equals(propertyName)) {
            return (T) name;
        }
        if ("description".equals(propertyName)) {
            return (T) description;
        }
        return (T) properties.get(propertyName);
    }

    public String getStringProperty(String propertyName) {
        return (String) getProperty(propertyName);
    }

    /**
     * The values of a property as a list, empty when there are none.
     */
    @SuppressWarnings("unchecked")
    public List getMultiProperty(String propertyName) {
        Object value = getProperty(propertyName);
        if (value == null) {
            return new ArrayList<Object>();
        }
        return value instanceof List ? (List) value : new ArrayList<Object>(Collections.singletonList(value));
    }

    /**
     * Sets a property (a List for a multiple one) and marks it initialized, so an update stores it.
     */
    public void setProperty(String propertyName, Object value) {
        if ("name".equals(propertyName)) {
            name = (String) value;
        } else if ("description".equals(propertyName)) {
            description = (String) value;
        } else {
            properties.put(propertyName, value);
            initialized.add(propertyName);
        }
    }

    /**
     * True when the property is loaded or set. System attributes, name and description always are.
     */
    public boolean isPropertyInitialized(String propertyName) {
        return propertyName.startsWith("_") || "name".equals(propertyName) || "description".equals(propertyName)
                || initialized.contains(propertyName);
    }

    /**
     * The category bag; null when not loaded or set.
     */
    public CategoryBag getCategoryBag() {
        return (CategoryBag) properties.get("categoryBag");
    }

    /**
     * The loaded relations: those of the initialized relation properties, outgoing and incoming.
     */
    public List<Relation> getRelations() {
        List<Relation> result = new ArrayList<Relation>();
        for (String property : initialized) {
            for (Object value : getMultiProperty(property)) {
                if (value instanceof Relation) {
                    result.add((Relation) value);
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public List<Relation> getMultiRelationProperty(String propertyName) {
        return getMultiProperty(propertyName);
    }

    public Relation getRelationProperty(String propertyName) {
        return (Relation) getProperty(propertyName);
    }

    /**
     * Adds a relation of the named relation property to the target (replaces the value of a single one).
     * On a stored artifact the property must be loaded first, as an update stores the whole value.
     */
    @SuppressWarnings("unchecked")
    public void addRelation(String propertyName, Uuid targetUuid) {
        PropertyDescriptor pd = getArtifactDescriptor().getPropertyDescriptor(propertyName);
        if (pd == null || !pd.isRelationship() || pd.isIncoming()) {
            throw new IllegalArgumentException("No outgoing relation property " + propertyName);
        }
        if (_revision != null && !isPropertyInitialized(propertyName)) {
            throw new IllegalStateException("Relation property " + propertyName + " is not loaded");
        }
        Relation relation = new RelationImpl(_uuid, propertyName, targetUuid, true, false, null);
        if (pd.getPropertyCardinality().isMultiple()) {
            List<Relation> values = new ArrayList<Relation>(getMultiRelationProperty(propertyName));
            values.add(relation);
            setProperty(propertyName, values);
        } else {
            setProperty(propertyName, relation);
        }
    }

    /**
     * The descriptor of the artifact's type.
     */
    public ArtifactDescriptor getArtifactDescriptor() {
        return ArtifactRegistry.getInstance().getArtifactDescriptor(_artifactSdmName);
    }

    /**
     * Copies of the same revision of an artifact are equal, whatever parts they have loaded; an
     * artifact without a uuid equals only itself.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ArtifactBase) || _uuid == null) {
            return false;
        }
        ArtifactBase other = (ArtifactBase) o;
        return _uuid.equals(other._uuid) && (_revision == null ? other._revision == null : _revision.equals(other._revision));
    }

    @Override
    public int hashCode() {
        return _uuid == null ? System.identityHashCode(this) : _uuid.hashCode();
    }

    @Override
    public String toString() {
        return _artifactSdmName + "[" + _uuid + ", rev " + _revision + ", " + name + "]";
    }
}
