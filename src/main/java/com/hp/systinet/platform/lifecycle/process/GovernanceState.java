package com.hp.systinet.platform.lifecycle.process;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.LifecycleDomainServices;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.util.PropertiesUtil;
import com.hp.systinet.security.role.Principal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A stage of a governance process: its category, the stages that may follow it and the
 * definitions of what it asks of the artifacts in it. The owner, the access rights and the
 * voters of a stage are kept in its definitions, so their accessors go through the
 * {@link ResponsibilityApi}.
 */
public class GovernanceState implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Uuid baseUuid = PropertiesUtil.newUuid();
    private Category state;
    private GovernanceProcess process;
    private Category automaticPromotionNextState;
    private Set<NextStage> nextStatesDefinitions = new HashSet<NextStage>();
    private Set<StateDefinitionData> stateData = new HashSet<StateDefinitionData>();

    /** The next-stage categories last derived, and the definitions they were derived from. */
    private transient Set<Category> nextStatesCategories;
    private transient Set<NextStage> nextStatesCategoriesSource;

    /**
     * The stages of the process named as next stages of this one.
     */
    public Collection<GovernanceState> getNextStates() {
        Collection<GovernanceState> result = new ArrayList<GovernanceState>();
        for (NextStage nextStage : nextStatesDefinitions) {
            GovernanceState next = process == null ? null : process.getState(nextStage.getCategory());
            if (next != null) {
                result.add(next);
            }
        }
        return result;
    }

    /**
     * The categories of the next stages. The same mutable set is returned until the next-stage
     * definitions change.
     */
    public Set<Category> getNextStatesCategories() {
        if (nextStatesCategories == null || !nextStatesDefinitions.equals(nextStatesCategoriesSource)) {
            nextStatesCategoriesSource = new HashSet<NextStage>(nextStatesDefinitions);
            nextStatesCategories = new HashSet<Category>();
            for (NextStage nextStage : nextStatesDefinitions) {
                nextStatesCategories.add(nextStage.getCategory());
            }
        }
        return nextStatesCategories;
    }

    /**
     * True when the stage promotes automatically to another one once approved.
     */
    public boolean isAutomaticPromotable() {
        return automaticPromotionNextState != null;
    }

    /**
     * The voters of the stage's approval; empty when it has none.
     */
    public Set<ApprovalStateDataRecord> getVoters() {
        return responsibilityApi().getVoters(this);
    }

    /**
     * Sets the voters of the stage's approval and gives them read access.
     */
    public void setVoters(Set<ApprovalStateDataRecord> voters) {
        responsibilityApi().setVoters(voters, this);
    }

    /**
     * The principal made owner of artifacts entering the stage, or null.
     */
    public Principal getPrincipalOwner() {
        return responsibilityApi().getPrincipalOwner(this);
    }

    public void setPrincipalOwner(Principal owner) {
        responsibilityApi().setPrincipalOwner(owner, this);
    }

    /**
     * The principals given read access to artifacts entering the stage.
     */
    public Set<Principal> getPrincipalsWithReadOnlyAccess() {
        return responsibilityApi().getPrincipalsWithReadOnlyAccess(this);
    }

    public void setPrincipalsWithReadOnlyAccess(Set<Principal> principals) {
        responsibilityApi().setPrincipalsWithReadOnlyAccess(principals, this);
    }

    /**
     * The principals given read and write access to artifacts entering the stage.
     */
    public Set<Principal> getPrincipalsWithReadWriteAccess() {
        return responsibilityApi().getPrincipalsWithReadWriteAccess(this);
    }

    public void setPrincipalsWithReadWriteAccess(Set<Principal> principals) {
        responsibilityApi().setPrincipalsWithReadWriteAccess(principals, this);
    }

    private static ResponsibilityApi responsibilityApi() {
        ResponsibilityApi api = LifecycleDomainServices.get().getResponsibilityApi();
        if (api == null) {
            throw new IllegalStateException("No ResponsibilityApi bean is available.");
        }
        return api;
    }

    /**
     * A new unsaved stage with the same settings and copies of the definitions; it belongs to no
     * process until added to one.
     */
    public GovernanceState copy() {
        try {
            GovernanceState copy = (GovernanceState) clone();
            copy.id = null;
            copy.baseUuid = PropertiesUtil.newUuid();
            copy.process = null;
            copy.nextStatesCategories = null;
            copy.nextStatesDefinitions = new HashSet<NextStage>();
            for (NextStage nextStage : nextStatesDefinitions) {
                copy.nextStatesDefinitions.add(nextStage.copy());
            }
            copy.stateData = new HashSet<StateDefinitionData>();
            for (StateDefinitionData data : stateData) {
                StateDefinitionData dataCopy = data.copy();
                dataCopy.setState(copy);
                copy.stateData.add(dataCopy);
            }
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

    public Category getState() {
        return state;
    }

    public void setState(Category state) {
        this.state = state;
    }

    public GovernanceProcess getProcess() {
        return process;
    }

    public void setProcess(GovernanceProcess process) {
        this.process = process;
    }

    public Category getAutomaticPromotionNextState() {
        return automaticPromotionNextState;
    }

    public void setAutomaticPromotionNextState(Category automaticPromotionNextState) {
        this.automaticPromotionNextState = automaticPromotionNextState;
    }

    public Set<NextStage> getNextStatesDefinitions() {
        return nextStatesDefinitions;
    }

    public void setNextStatesDefinitions(Set<NextStage> nextStatesDefinitions) {
        this.nextStatesDefinitions = nextStatesDefinitions;
    }

    /**
     * The definitions of the stage (mutable).
     */
    public Set<StateDefinitionData> getStateData() {
        return stateData;
    }

    public void setStateData(Set<StateDefinitionData> stateData) {
        this.stateData = stateData;
    }

    /**
     * States are equal when they have the same base uuid.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof GovernanceState && baseUuid != null && baseUuid.equals(((GovernanceState) o).getBaseUuid());
    }

    @Override
    public int hashCode() {
        return baseUuid == null ? 0 : baseUuid.hashCode();
    }
}
