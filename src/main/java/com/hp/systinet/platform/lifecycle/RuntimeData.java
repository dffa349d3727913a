package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.util.PropertiesUtil;

import java.io.Serializable;

/**
 * The data one stage definition keeps for one governed artifact: an approval, a manual task, a
 * validation or an automatic action. Data of a stage have no promotion uuid; data bound to a
 * promotion carry its uuid. The flags tell whether the datum lets a promotion start and finish.
 */
public abstract class RuntimeData implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Uuid baseUuid = PropertiesUtil.newUuid();
    private Uuid promotionUuid;
    private Uuid stageDataUuid;
    private Integer stageDataVersion;
    private GovernanceRecord governanceRecord;
    private Category state;
    private Boolean canPromote = Boolean.TRUE;
    private Boolean canStartPromotion = Boolean.TRUE;

    /**
     * Resets the datum for a newly entered stage. By default nothing blocks a promotion.
     */
    public void nextStageSelected() {
        setCanPromote(Boolean.TRUE);
        setCanStartPromotion(Boolean.TRUE);
    }

    /**
     * Tells whether the datum of a finished promotion is carried over to the stage.
     *
     * @param definition the definition of the datum in the current stage, null when it is gone
     */
    public boolean canReplicate(StateDefinitionData definition) {
        return definition != null && definition.isStateData();
    }

    /**
     * Returns a copy of the datum for the current stage, not bound to any promotion.
     */
    public RuntimeData replicate() {
        RuntimeData copy = copy();
        copy.setPromotionUuid(null);
        return copy;
    }

    /**
     * Takes over the settings and the version of the given (changed) definition.
     */
    public void update(StateDefinitionData definition) {
        setStageDataVersion(definition.getVersion());
    }

    /**
     * A new unsaved datum with the same values and a new base uuid.
     */
    protected RuntimeData copy() {
        try {
            RuntimeData copy = (RuntimeData) clone();
            copy.id = null;
            copy.baseUuid = PropertiesUtil.newUuid();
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

    public Uuid getBaseUuid() {
        return baseUuid;
    }

    public void setBaseUuid(Uuid baseUuid) {
        this.baseUuid = baseUuid;
    }

    public Uuid getPromotionUuid() {
        return promotionUuid;
    }

    public void setPromotionUuid(Uuid promotionUuid) {
        this.promotionUuid = promotionUuid;
    }

    /**
     * The base uuid of the stage definition the datum was made from.
     */
    public Uuid getStageDataUuid() {
        return stageDataUuid;
    }

    public void setStageDataUuid(Uuid stageDataUuid) {
        this.stageDataUuid = stageDataUuid;
    }

    public Integer getStageDataVersion() {
        return stageDataVersion;
    }

    public void setStageDataVersion(Integer stageDataVersion) {
        this.stageDataVersion = stageDataVersion;
    }

    public GovernanceRecord getGovernanceRecord() {
        return governanceRecord;
    }

    public void setGovernanceRecord(GovernanceRecord governanceRecord) {
        this.governanceRecord = governanceRecord;
    }

    public Category getState() {
        return state;
    }

    public void setState(Category state) {
        this.state = state;
    }

    public Boolean getCanPromote() {
        return canPromote;
    }

    public void setCanPromote(Boolean canPromote) {
        this.canPromote = canPromote;
    }

    public Boolean getCanStartPromotion() {
        return canStartPromotion;
    }

    public void setCanStartPromotion(Boolean canStartPromotion) {
        this.canStartPromotion = canStartPromotion;
    }
}
