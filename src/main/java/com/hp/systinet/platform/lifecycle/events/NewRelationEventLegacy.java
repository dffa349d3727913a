/*
 * After a document is added or its content or meta updated, turns the platform relations that
 * touch that document into uuid relations and asks governance to extend along them. After an
 * update, relations whose source is the event document are used. After an add, the document is
 * read again and relations whose target is it are used. The far-end paths are normalized, resolved
 * to uuids in one call, and each pair is wrapped in EventHandlerRelationHolder.
 */
package com.hp.systinet.platform.lifecycle.events;

import com.hp.systinet.platform.lifecycle.governance.GovernancePrivateApi;
import com.hp.systinet.repository.IdentifierResolver;
import com.hp.systinet.repository.sdm.ValuesFactory;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.systinet.platform.Meta;
import com.systinet.platform.Path;
import com.systinet.platform.Relation;
import com.systinet.platform.RepositoryException;
import com.systinet.platform.handlers.Event;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Event listener on create and update of relation on artifact, which is member of
 * governed artifact trees.
 *
 */
public class NewRelationEventLegacy extends AllCollectionsEventHandler {

    @Autowired
    private IdentifierResolver identifierResolver;

    @Autowired
    private GovernancePrivateApi governancePrivateApi;

    @Autowired
    private ValuesFactory valuesFactory;

    public void onEvent(Event ev) throws RepositoryException {
        Event.Type type = ev.getEventType();

        // Every other event type is ignored.
        if (Event.Type.AFTER_UPDATE_DOCUMENT.equals(type) || Event.Type.AFTER_UPDATE_META.equals(type) ||
                Event.Type.AFTER_ADD_DOCUMENT.equals(type)) {
            final Meta meta = ev.getMeta();
            // The null check uses the event meta even for an add, where the relations are read
            // again from the stored document just below.
            if (meta != null && meta.getRelations() != null) {
                // relations for create (after add must be read)
                Relation[] relations = ev.getMeta().getRelations();
                if (Event.Type.AFTER_ADD_DOCUMENT.equals(type)) {
                    // read document
                    relations = ev.getSession().getDocument(meta.getPath()).getMeta().getRelations();
                }
                List<String> artifactPaths = new LinkedList<String>();
                for (Relation relation : relations) {
                    // Reads as (add and target is this document) or (not add and source is this
                    // document); paths are compared as Path objects, not as raw strings.
                    if (Event.Type.AFTER_ADD_DOCUMENT.equals(type) && new Path(
                            relation.getTarget()).equals(new Path(ev.getPath())) || !Event.Type.AFTER_ADD_DOCUMENT.equals(type) && new Path(relation.getSource()).equals(new Path(ev.getPath()))) {
                        // The other side's paths (source after an add, target after an update) are
                        // normalized before being resolved to uuids in one batch below.
                        artifactPaths.add(Path.normalize(Event.Type.AFTER_ADD_DOCUMENT.equals(type) ? relation.getSource() : relation.getTarget()));
                    }
                }

                // create real relations
                if (!artifactPaths.isEmpty()) {

                    // The map is keyed by normalized paths, and the lookups below normalize the
                    // same way; a path that did not resolve gives a null uuid in its holder.
                    Map<String, Uuid> pathToUuid = identifierResolver.getArtifactsUuidsByPathMap(artifactPaths);
                    List<com.hp.systinet.repository.sdm.properties.Relation> newRelations = new LinkedList<com.hp.systinet.repository.sdm.properties.Relation>();
                    // The second pass repeats the selection test, so it yields one relation for
                    // each path collected above.
                    for (Relation relation : relations) {
                        if (!Event.Type.AFTER_ADD_DOCUMENT.equals(type) && new Path(relation.getSource()).equals(new Path(ev.getPath()))) {
                            // After an update the event document is the source and the resolved
                            // path is the target.
                            newRelations.add(new EventHandlerRelationHolder(valuesFactory.toUuid(ev.getMeta().getUuid()), pathToUuid.get(Path.normalize(relation.getTarget()))));
                        } else if (Event.Type.AFTER_ADD_DOCUMENT.equals(type) && new Path(relation.getTarget()).equals(new Path(ev.getPath()))) {
                            // After an add the sides are swapped: the resolved path is the source
                            // and the new document is the target.
                            newRelations.add(new EventHandlerRelationHolder(pathToUuid.get(Path.normalize(relation.getSource())), valuesFactory.toUuid(ev.getMeta().getUuid())));
                        }
                    }
                    // call governance
                    governancePrivateApi.governTransitivelyAlongRelations(newRelations);
                }
            }
        }
    }
}
