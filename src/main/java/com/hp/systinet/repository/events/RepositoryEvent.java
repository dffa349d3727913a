package com.hp.systinet.repository.events;

import com.hp.systinet.repository.command.UpdateCommand;
import com.hp.systinet.repository.exceptions.RepositoryException;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ResultStatus;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A repository operation as seen by event listeners. The same event object goes to the PRE and the
 * POST listeners, so {@link #getEventContext()} is shared by both phases.
 */
public class RepositoryEvent {

    private final EventType type;
    private ArtifactBase artifact;
    private ArtifactBase storedArtifact;
    private Uuid uuid;
    private Collection<Uuid> uuids;
    private boolean multiEvent;
    private ResultStatus resultStatus;
    private RepositoryException exception;
    private String domainId;
    private UpdateCommand updateCommand;
    private boolean inPlace;
    private final Map<String, Object> eventContext = new HashMap<String, Object>();
    private Map<String, Object> repositoryCallContextData;

    /**
     * An event of the given operation.
     */
    public RepositoryEvent(EventType type) {
        this.type = type;
    }

    public EventType getType() {
        return type;
    }

    /**
     * The artifact as sent by the caller (CREATE, UPDATE, SET_PROPERTY: only the changed properties are
     * initialized); null for other operations.
     */
    public ArtifactBase getArtifact() {
        return artifact;
    }

    public void setArtifact(ArtifactBase artifact) {
        this.artifact = artifact;
    }

    /**
     * The artifact as stored before the operation; more parts can be fetched through the repository.
     */
    public ArtifactBase getStoredArtifact() {
        return storedArtifact;
    }

    public void setStoredArtifact(ArtifactBase storedArtifact) {
        this.storedArtifact = storedArtifact;
    }

    /**
     * The uuid of a single-artifact operation, else null.
     */
    public Uuid getUuid() {
        return uuid;
    }

    public void setUuid(Uuid uuid) {
        this.uuid = uuid;
    }

    /**
     * The uuids an operation on several artifacts will process; PRE listeners may remove some.
     */
    public Collection<Uuid> getUuids() {
        return uuids;
    }

    public void setUuids(Collection<Uuid> uuids) {
        this.uuids = uuids;
    }

    /**
     * True for a bulk operation that reports failures of single artifacts in {@link #getResultStatus()}.
     */
    public boolean isMultiEvent() {
        return multiEvent;
    }

    public void setMultiEvent(boolean multiEvent) {
        this.multiEvent = multiEvent;
    }

    /**
     * The result of a bulk operation; failures added here reach the caller.
     */
    public ResultStatus getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(ResultStatus resultStatus) {
        this.resultStatus = resultStatus;
    }

    /**
     * A veto raised by an earlier PRE listener, else null.
     */
    public RepositoryException getException() {
        return exception;
    }

    public void setException(RepositoryException exception) {
        this.exception = exception;
    }

    /**
     * The target domain of MOVE_TO_DOMAIN.
     */
    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    /**
     * The command of UPDATE.
     */
    public UpdateCommand getUpdateCommand() {
        return updateCommand;
    }

    public void setUpdateCommand(UpdateCommand updateCommand) {
        this.updateCommand = updateCommand;
    }

    /**
     * True when the operation creates no new revision (in-place update, owner, ACL and domain changes).
     */
    public boolean isInPlace() {
        return inPlace;
    }

    public void setInPlace(boolean inPlace) {
        this.inPlace = inPlace;
    }

    /**
     * Data shared by the PRE and POST listeners of this event.
     */
    public Map<String, Object> getEventContext() {
        return eventContext;
    }

    /**
     * Data of the outermost repository call on this thread, shared by all nested events.
     */
    public Map<String, Object> getRepositoryCallContextData() {
        return repositoryCallContextData;
    }

    public void setRepositoryCallContextData(Map<String, Object> repositoryCallContextData) {
        this.repositoryCallContextData = repositoryCallContextData;
    }

    @Override
    public String toString() {
        return type + "[" + (uuid != null ? uuid : artifact != null ? artifact.get_uuid() : uuids) + "]";
    }
}
