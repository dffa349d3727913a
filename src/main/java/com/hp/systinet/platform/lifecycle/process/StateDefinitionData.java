package com.hp.systinet.platform.lifecycle.process;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.repository.util.PropertiesUtil;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * What a stage of a process asks of the artifacts in it: an approval, a manual task, a
 * validation or an automatic action. Each governed artifact of an applicable type gets its own
 * {@link RuntimeData} made from the definition, either when it enters the stage (stage data) or
 * when a promotion starts (promotion data). The version grows with every change of the
 * definition, so runtime data made from an older version can be updated.
 */
public abstract class StateDefinitionData implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Integer version;
    private Uuid baseUuid = PropertiesUtil.newUuid();
    private GovernanceState state;
    private Set<ArtifactType> artifactTypes = new HashSet<ArtifactType>();
    private Boolean onlyForPrimaryRoot = Boolean.FALSE;

    /**
     * True when the runtime data are made when a promotion starts.
     */
    public abstract boolean isPromotionData();

    /**
     * True when the runtime data are made when the artifact enters the stage.
     */
    public boolean isStateData() {
        return !isPromotionData();
    }

    /**
     * A new, empty runtime datum of the kind this definition makes.
     */
    protected abstract RuntimeData newRuntimeData();

    /**
     * Makes the runtime datum of this definition for the record's current stage.
     */
    public RuntimeData createData(GovernanceRecord record) {
        RuntimeData data = newRuntimeData();
        data.setGovernanceRecord(record);
        data.setState(record.getState());
        data.setStageDataUuid(getBaseUuid());
        data.update(this);
        data.nextStageSelected();
        return data;
    }

    /**
     * Makes the runtime datum of this definition for the record's running promotion.
     */
    public RuntimeData createPromotionData(GovernanceRecord record) {
        RuntimeData data = createData(record);
        data.setPromotionUuid(record.getPromotionUuid());
        return data;
    }

    /**
     * Adds a copy of this definition, applied to the given artifact type only, to the given
     * stage of the same process. Nothing happens when the process has no such stage.
     */
    public void copyToStage(Category stage, ArtifactType artifactType) {
        GovernanceState destination = getState().getProcess().getState(stage);
        if (destination != null) {
            StateDefinitionData copy = copy();
            copy.getArtifactTypes().clear();
            copy.getArtifactTypes().add(artifactType);
            copy.setState(destination);
            destination.getStateData().add(copy);
        }
    }

    /**
     * A new unsaved definition with the same settings and a new base uuid; it belongs to no
     * stage until added to one.
     */
    protected StateDefinitionData copy() {
        try {
            StateDefinitionData copy = (StateDefinitionData) clone();
            copy.id = null;
            copy.version = null;
            copy.baseUuid = PropertiesUtil.newUuid();
            copy.state = null;
            copy.artifactTypes = new HashSet<ArtifactType>(artifactTypes);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Uuid getBaseUuid() {
        return baseUuid;
    }

    public void setBaseUuid(Uuid baseUuid) {
        this.baseUuid = baseUuid;
    }

    public GovernanceState getState() {
        return state;
    }

    public void setState(GovernanceState state) {
        this.state = state;
    }

    /**
     * The artifact types the definition applies to (mutable).
     */
    public Set<ArtifactType> getArtifactTypes() {
        return artifactTypes;
    }

    public void setArtifactTypes(Set<ArtifactType> artifactTypes) {
        this.artifactTypes = artifactTypes;
    }

    /**
     * Never null: true when, for artifacts of the process's primary type, only the root of the
     * tree gets the data.
     */
    public Boolean getOnlyForPrimaryRoot() {
        return onlyForPrimaryRoot;
    }

    public void setOnlyForPrimaryRoot(Boolean onlyForPrimaryRoot) {
        this.onlyForPrimaryRoot = onlyForPrimaryRoot == null ? Boolean.FALSE : onlyForPrimaryRoot;
    }
}
