package com.systinet.platform;

import com.hp.systinet.repository.IdentifierResolver;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.TaxonomyService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.security.SecurityManagerImpl;
import com.hp.systinet.security.auth.SecurityContext;
import com.systinet.platform.handlers.Event;
import com.systinet.platform.sdm.SdmHelper;
import com.systinet.platform.security.SecurityManager;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.systinet.platform.ClientExceptionCodes;

/**
 * The administrator session of the legacy API, a view of the repository as a document store: an
 * artifact is the document at its path (/&lt;sdmName&gt;/&lt;uuid&gt;) in the collection of its type,
 * its metadata carries its relations as paths and its content (category properties and bag) as
 * extensions. The session keeps the collection tree whose handlers legacy event handlers register
 * on, and delivers events to them; the store operations that would fire them are outside this
 * program, so a caller delivers them with {@link #fireEvent(Event)}.
 */
public class Session {

    @Autowired
    private RepositoryService repository;

    @Autowired
    private IdentifierResolver identifierResolver;

    @Autowired
    private TaxonomyService taxonomyService;

    @Autowired
    @Qualifier("security.adminContext")
    private SecurityContext adminContext;

    private final Collection rootCollection = new Collection("/");

    /**
     * Registers this session as the administrator session.
     */
    public void init() {
        SecurityManager.setAdminSession(this);
    }

    /**
     * Returns the root collection.
     */
    public Collection getRootCollection() {
        return rootCollection;
    }

    /**
     * Reads the artifact document at the path, with all properties and relations.
     *
     * @throws RepositoryException NOT_FOUND when no artifact is stored there
     */
    public Document getDocument(String path) throws RepositoryException {
        SecurityManagerImpl.instance().pushSecurityContext(adminContext);
        try {
            Uuid uuid = identifierResolver.getArtifactUuid(path);
            ArtifactBase artifact = uuid == null ? null : repository.getArtifact(uuid);
            if (artifact == null) {
                throw new RepositoryException(ClientExceptionCodes.NOT_FOUND, "No document at " + path);
            }
            return toDocument(artifact);
        } finally {
            SecurityManagerImpl.instance().popSecurityContext();
        }
    }

    /**
     * Makes the document of a repository artifact as given (for instance changed and not yet
     * stored): its loaded relations and category properties; the metadata is not in place.
     */
    public Document toDocument(ArtifactBase artifact) {
        SecurityManagerImpl.instance().pushSecurityContext(adminContext);
        try {
            List<com.hp.systinet.repository.sdm.properties.Relation> relations = artifact.getRelations();
            List<Uuid> others = new ArrayList<Uuid>();
            for (com.hp.systinet.repository.sdm.properties.Relation r : relations) {
                others.add(r.isOutgoing() ? r.getTargetId() : r.getSourceId());
            }
            List<ArtifactBase> ends = repository.getArtifacts(others, ArtifactPartSelector.NO_PROPERTIES);
            List<Relation> legacy = new ArrayList<Relation>();
            for (int i = 0; i < relations.size(); i++) {
                if (ends.get(i) != null) {
                    legacy.add(relations.get(i).isOutgoing() ? new Relation(artifact.get_path(), ends.get(i).get_path())
                            : new Relation(ends.get(i).get_path(), artifact.get_path()));
                }
            }
            return new Document(new Meta(String.valueOf(artifact.get_uuid()), artifact.get_path(),
                    legacy.toArray(new Relation[legacy.size()]), false, SdmHelper.toArtifact(artifact)));
        } finally {
            SecurityManagerImpl.instance().popSecurityContext();
        }
    }

    /**
     * Delivers the event to the handlers of the collection holding the event's document, as the
     * store does within a document operation. A handler's exception reaches the caller; for a
     * BEFORE_* event it means the operation must not happen.
     */
    public void fireEvent(Event event) throws RepositoryException {
        Collection collection = rootCollection;
        String parent = new Path(event.getPath()).getParent();
        for (String name : parent == null ? new String[0] : parent.substring(1).split("/")) {
            if (name.length() == 0) {
                continue;
            }
            if (!collection.containsCollection(name)) {
                return;
            }
            collection = collection.getCollection(name);
        }
        collection.fireEvent(event);
    }

    /**
     * Returns the taxonomy service the session's taxonomy API reads.
     */
    public TaxonomyService getTaxonomyService() {
        return taxonomyService;
    }
}
