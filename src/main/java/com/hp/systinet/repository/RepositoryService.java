package com.hp.systinet.repository;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.repository.command.FindCommand;
import com.hp.systinet.repository.command.UpdateCommand;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactData;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.repository.structures.ResultStatus;
import com.hp.systinet.security.acl.Action;
import com.hp.systinet.security.acl.DefaultAce;
import com.hp.systinet.security.acl.PrincipalWithActions;

import java.util.List;
import java.util.Map;

/**
 * The artifact repository. Reads and checks use the thread's current security context: an artifact the
 * caller may not read is reported as missing (artifacts of system types, such as taxonomies, are readable
 * by all), writes need WRITE access (not checked again for changes made
 * by event listeners inside another operation). Every change fires its
 * {@link com.hp.systinet.repository.events.RepositoryEvent} to the PRE listeners (which may veto), then to
 * the POST listeners, in the caller's transaction.
 */
public interface RepositoryService {

    /**
     * Stores a new artifact (from {@link com.hp.systinet.repository.sdm.ArtifactRegistry#newArtifact(String)})
     * as revision 1, owned by the caller unless an owner is preset, in the default domain unless a domain is
     * preset, with the default ACL of its domain; fires CREATE. Returns the same instance, now stored.
     */
    ArtifactBase createArtifact(ArtifactBase artifact);

    /**
     * The artifact with all parts; null if unknown or not readable. Deleted artifacts are returned.
     */
    ArtifactBase getArtifact(Uuid uuid);

    /**
     * The artifact with the selected parts; null if unknown or not readable.
     */
    ArtifactBase getArtifact(Uuid uuid, ArtifactPartSelector selector);

    /**
     * The artifacts in the order of the uuids, null for unknown or unreadable ones; a null selector loads all parts.
     */
    List<ArtifactBase> getArtifacts(List<Uuid> uuids, ArtifactPartSelector selector);

    /**
     * Loads the selected parts that are not yet initialized into this artifact instance.
     */
    void fetchArtifactProperties(ArtifactBase artifact, ArtifactPartSelector selector);

    /**
     * All revisions of the artifact, ascending; empty if unknown or not readable.
     */
    List<ArtifactBase> getArtifactHistory(Uuid uuid, ArtifactPartSelector selector);

    /**
     * The readable artifacts (or revisions, if historical) of the command's type matching its filter; never null.
     */
    List<ArtifactBase> findArtifacts(FindCommand command);

    /**
     * True when the artifact is stored, not deleted and readable.
     */
    boolean existsArtifact(Uuid uuid);

    /**
     * The stored content document of the artifact (the XML of a taxonomy); null when it has none.
     */
    ArtifactData getArtifactData(Uuid uuid);

    /**
     * Stores the initialized properties of the command's artifact, as a new revision or in place; fires UPDATE.
     */
    void updateArtifact(UpdateCommand command);

    /**
     * Sets one property of the artifact as a new revision; fires SET_PROPERTY.
     */
    void setProperty(Uuid uuid, String propertyName, Object value);

    /**
     * Marks the artifact deleted; fires DELETE.
     */
    void deleteArtifact(Uuid uuid);

    /**
     * Restores a deleted artifact; fires UNDELETE.
     */
    void undeleteArtifact(Uuid uuid);

    /**
     * Removes the artifact with its history; fires PURGE.
     */
    void purgeArtifact(Uuid uuid);

    /**
     * Makes {@code owner} (a user name, or an encoded group or role) the owner of the artifacts; fires one
     * multi CHANGE_OWNERSHIP event. Artifacts that are unknown, not writable or dropped by a listener are
     * reported in the result.
     */
    ResultStatus changeDataOwnership(List<Uuid> uuids, String owner);

    /**
     * The whole ACL of the artifact (default and explicit entries), as new mutable entries.
     */
    List<PrincipalWithActions> getAcl(Uuid uuid);

    /**
     * Makes the given entries the ACL of each artifact (an empty list clears it); entries kept unchanged keep
     * their default mark; fires UPDATE_ACL.
     */
    void updateAcl(List<Uuid> uuids, List<PrincipalWithActions> acl);

    /**
     * Adds the entries' actions to the ACL of each artifact; fires ADD_ACL.
     */
    void addAcl(List<Uuid> uuids, List<PrincipalWithActions> acl);

    /**
     * Removes the entries' actions (all, for an entry without actions) from the ACL of each artifact;
     * fires REMOVE_ACL.
     */
    void removeAcl(List<Uuid> uuids, List<PrincipalWithActions> acl);

    /**
     * The ACL split into the entries from the domain's default ACEs (first) and the explicit ones (second).
     */
    Pair<List<PrincipalWithActions>, List<PrincipalWithActions>> getDefaultNonDefaultAcl(Uuid uuid);

    /**
     * Adds the default ACEs of the artifact's domain (and its parents) that match the artifact; with
     * {@code replace}, the previous default entries are removed first.
     */
    void applyDefaultAcl(Uuid uuid, boolean replace);

    /**
     * The default ACEs of the domains; when {@code resourceTypes} is not empty, only those without a
     * resource type condition or with one naming a listed type.
     */
    List<DefaultAce> getDefaultAcl(List<String> resourceTypes, List<String> domainIds);

    /**
     * Moves the artifact to the domain; fires MOVE_TO_DOMAIN.
     */
    void moveToDomain(Uuid uuid, String domainId);

    /**
     * True when the current context may perform the action on the artifact.
     */
    boolean testAccess(Uuid uuid, Action action);

    /**
     * True when the current context holds the role in the domain.
     */
    boolean isInRole(String domainId, String role);

    /**
     * Data of the outermost repository call on this thread, seen by all its nested events.
     */
    Map<String, Object> getRepositoryCallContext();
}
