package com.hp.systinet.repository.impl;

import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.repository.util.PropertiesUtil;
import com.systinet.platform.Meta;
import com.systinet.platform.RepositoryException;
import com.systinet.platform.Session;
import com.systinet.platform.handlers.Event;

import java.util.Date;

import org.springframework.context.ApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Plays the legacy document store in tests: each operation runs in one transaction, delivers its
 * BEFORE event to the handlers of the document's collection, writes through the artifact store
 * (without the repository's own events) and delivers its AFTER event, as the store would.
 */
public class LegacyDocumentStore {

    private final Session session;
    private final ArtifactStore store;
    private final TransactionTemplate transaction;

    public LegacyDocumentStore(ApplicationContext context) {
        session = context.getBean(Session.class);
        store = context.getBean(ArtifactStore.class);
        transaction = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
    }

    /**
     * Stores the changed artifact (read whole, then changed) between the given BEFORE and AFTER
     * events, whose metadata is the new state.
     */
    public void update(final ArtifactBase changed, final boolean inPlace, final Event.Type before,
                       final Event.Type after) throws RepositoryException {
        run(new Operation() {
            public void run() throws RepositoryException {
                Meta meta = session.toDocument(changed).getMeta();
                meta = new Meta(meta.getUuid(), meta.getPath(), meta.getRelations(), inPlace, meta.getExtensions());
                fire(before, meta);
                store.update(changed, inPlace);
                fire(after, meta);
            }
        });
    }

    /**
     * Adds the new artifact (type and name set), which the relation of the source (read whole) already
     * names by path: the artifact is written and the relation resolved in place, then AFTER_ADD_DOCUMENT,
     * whose metadata is the new document's own (that incoming relation is only in the stored one), is
     * delivered.
     */
    public void add(final ArtifactBase artifact, final String relation, final ArtifactBase source)
            throws RepositoryException {
        artifact.set_uuid(PropertiesUtil.newUuid());
        artifact.set_path("/" + artifact.get_artifactSdmName() + "/" + artifact.get_uuid());
        artifact.set_owner(source.get_owner());
        artifact.set_domainId(source.get_domainId());
        artifact.set_revision(1);
        artifact.set_revisionTimestamp(new Date());
        artifact.set_changeTimestamp(System.currentTimeMillis());
        run(new Operation() {
            public void run() throws RepositoryException {
                store.insert(artifact);
                source.addRelation(relation, artifact.get_uuid());
                store.update(source, true);
                fire(Event.Type.AFTER_ADD_DOCUMENT, session.toDocument(artifact).getMeta());
            }
        });
    }

    /**
     * Deletes (softly) or purges the artifact after BEFORE_REMOVE_DOCUMENT.
     */
    public void remove(final Uuid uuid, final boolean purge) throws RepositoryException {
        run(new Operation() {
            public void run() throws RepositoryException {
                Meta meta = stored(uuid);
                session.fireEvent(new Event(Event.Type.BEFORE_REMOVE_DOCUMENT, session, meta.getPath(), meta, purge));
                if (purge) {
                    store.purge(uuid);
                } else {
                    store.setDeleted(uuid, true);
                }
            }
        });
    }

    /**
     * Restores a deleted artifact, then fires AFTER_UNDELETE_DOCUMENT.
     */
    public void undelete(final Uuid uuid) throws RepositoryException {
        run(new Operation() {
            public void run() throws RepositoryException {
                store.setDeleted(uuid, false);
                fire(Event.Type.AFTER_UNDELETE_DOCUMENT, stored(uuid));
            }
        });
    }

    /**
     * Delivers an event of the given type about the stored artifact.
     */
    public void fire(final Event.Type type, final Uuid uuid) throws RepositoryException {
        run(new Operation() {
            public void run() throws RepositoryException {
                fire(type, stored(uuid));
            }
        });
    }

    private Meta stored(Uuid uuid) throws RepositoryException {
        return session.getDocument(store.load(uuid, ArtifactPartSelector.NO_PROPERTIES).get_path()).getMeta();
    }

    private void fire(Event.Type type, Meta meta) throws RepositoryException {
        session.fireEvent(new Event(type, session, meta.getPath(), meta, false));
    }

    private interface Operation {
        void run() throws RepositoryException;
    }

    private void run(final Operation operation) throws RepositoryException {
        try {
            transaction.execute(new TransactionCallbackWithoutResult() {
                protected void doInTransactionWithoutResult(TransactionStatus status) {
                    try {
                        operation.run();
                    } catch (RepositoryException e) {
                        throw new Wrapped(e);
                    }
                }
            });
        } catch (Wrapped e) {
            throw (RepositoryException) e.getCause();
        }
    }

    private static class Wrapped extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Wrapped(RepositoryException e) {
            super(e);
        }
    }
}
