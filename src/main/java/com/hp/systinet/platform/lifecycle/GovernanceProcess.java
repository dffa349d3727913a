package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.InitialStageInitialization;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.repository.util.PropertiesUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A governance process: the ordered stages an artifact of the primary type (and the artifacts
 * related to it) go through. The first stage is the initial one. A default process is chosen
 * for new artifacts of its primary type that meet its requirements.
 */
public class GovernanceProcess implements Comparable<GovernanceProcess>, Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Integer version;
    private Uuid baseUuid = PropertiesUtil.newUuid();
    private String name;
    private String description;
    private ArtifactType primaryArtifactType;
    private Set<ArtifactType> applicableTo = new HashSet<ArtifactType>();
    private Set<Category> positiveRequirements = new HashSet<Category>();
    private Set<Category> negativeRequirements = new HashSet<Category>();
    private List<GovernanceState> states = new ArrayList<GovernanceState>();
    private Boolean available = Boolean.TRUE;
    private Boolean deprecated = Boolean.FALSE;
    private Boolean defaultProcess = Boolean.FALSE;

    /**
     * The stage with the given category (taxonomy and value compared), or null.
     */
    public GovernanceState getState(Category category) {
        if (category != null) {
            for (GovernanceState state : states) {
                Category stateCategory = state.getState();
                if (stateCategory != null && equal(stateCategory.getTaxonomyURI(), category.getTaxonomyURI())
                        && equal(stateCategory.getVal(), category.getVal())) {
                    return state;
                }
            }
        }
        return null;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The first stage, or null for a process without stages.
     */
    public GovernanceState getInitialState() {
        return states.isEmpty() ? null : states.get(0);
    }

    /**
     * The category of the first stage, or null.
     */
    public Category getInitialStateCategory() {
        GovernanceState initialState = getInitialState();
        return initialState == null ? null : initialState.getState();
    }

    /**
     * Prepares the process for saving: links the stages and their definitions back to it, then
     * gives the initial stage its default access rights unless it has some already.
     */
    public void initInitialStage() {
        for (GovernanceState state : states) {
            state.setProcess(this);
            for (StateDefinitionData data : state.getStateData()) {
                data.setState(state);
            }
        }
        InitialStageInitialization initialization = LifecycleDomainServices.get().getInitialStageInitialization();
        if (initialization != null) {
            initialization.init(this);
        }
    }

    /**
     * A deep copy without database identity: new base uuids, copies of the stages and their
     * definitions. The copy is not a default process, so it can be saved beside the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        GovernanceProcess copy = (GovernanceProcess) super.clone();
        copy.id = null;
        copy.version = null;
        copy.baseUuid = PropertiesUtil.newUuid();
        copy.defaultProcess = Boolean.FALSE;
        copy.applicableTo = new HashSet<ArtifactType>(applicableTo);
        copy.positiveRequirements = new HashSet<Category>(positiveRequirements);
        copy.negativeRequirements = new HashSet<Category>(negativeRequirements);
        copy.states = new ArrayList<GovernanceState>();
        for (GovernanceState state : states) {
            GovernanceState stateCopy = state.copy();
            stateCopy.setProcess(copy);
            copy.states.add(stateCopy);
        }
        return copy;
    }

    /**
     * Orders processes by name, ignoring case, then by base uuid.
     */
    public int compareTo(GovernanceProcess other) {
        String n1 = name == null ? "" : name;
        String n2 = other.getName() == null ? "" : other.getName();
        int result = n1.compareToIgnoreCase(n2);
        if (result == 0) {
            result = String.valueOf(baseUuid).compareTo(String.valueOf(other.getBaseUuid()));
        }
        return result;
    }

    /**
     * Processes are equal when they have the same base uuid, so a process read again from the
     * database equals the one it was read for.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof GovernanceProcess && baseUuid != null && baseUuid.equals(((GovernanceProcess) o).getBaseUuid());
    }

    @Override
    public int hashCode() {
        return baseUuid == null ? 0 : baseUuid.hashCode();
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

    public ArtifactType getPrimaryArtifactType() {
        return primaryArtifactType;
    }

    public void setPrimaryArtifactType(ArtifactType primaryArtifactType) {
        this.primaryArtifactType = primaryArtifactType;
    }

    /**
     * The artifact types, besides the primary one, the process may govern in a tree.
     */
    public Set<ArtifactType> getApplicableTo() {
        return applicableTo;
    }

    public void setApplicableTo(Set<ArtifactType> applicableTo) {
        this.applicableTo = applicableTo;
    }

    /**
     * Categories an artifact must have for the process to be its default one.
     */
    public Set<Category> getPositiveRequirements() {
        return positiveRequirements;
    }

    public void setPositiveRequirements(Set<Category> positiveRequirements) {
        this.positiveRequirements = positiveRequirements;
    }

    /**
     * Categories an artifact must not have for the process to be its default one.
     */
    public Set<Category> getNegativeRequirements() {
        return negativeRequirements;
    }

    public void setNegativeRequirements(Set<Category> negativeRequirements) {
        this.negativeRequirements = negativeRequirements;
    }

    /**
     * The stages in order (mutable).
     */
    public List<GovernanceState> getStates() {
        return states;
    }

    public void setStates(List<GovernanceState> states) {
        this.states = states;
    }

    public Boolean isAvailable() {
        return available;
    }

    public void setAvailable(Boolean available) {
        this.available = available;
    }

    public Boolean isDeprecated() {
        return deprecated;
    }

    public void setDeprecated(Boolean deprecated) {
        this.deprecated = deprecated;
    }

    public Boolean isDefaultProcess() {
        return defaultProcess;
    }

    public void setDefaultProcess(Boolean defaultProcess) {
        this.defaultProcess = defaultProcess;
    }
}
