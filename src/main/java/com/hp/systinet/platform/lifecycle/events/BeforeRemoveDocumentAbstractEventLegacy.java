/*
 * Base for collection handlers that run before a document is removed. The artifact uuid is
 * resolved from the event path, each governance child's subtree is rejoined with the removed
 * artifact excluded, and then the uuid is handed to the subclass. Subclasses choose through
 * acceptHandlerPurgedOperation whether they handle purge or non-purge removals, and they supply
 * the per-artifact work in processArtifact.
 */
package com.hp.systinet.platform.lifecycle.events;

import com.hp.systinet.platform.lifecycle.governance.GovernancePrivateApi;
import com.hp.systinet.platform.lifecycle.governance.tree.GovernanceTreeApi;
import com.hp.systinet.repository.IdentifierResolver;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.systinet.platform.handlers.Event;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Connect governance transitive tree on artifact purge
 *
 */
public abstract class BeforeRemoveDocumentAbstractEventLegacy extends AllCollectionsEventHandler {

    /**
     * Used only for the debug trace of handled removals.
     */
    private static final Log logger = LogFactory.getLog(BeforeRemoveDocumentAbstractEventLegacy.class);

    @Autowired
    private IdentifierResolver identifierResolver;

    @Autowired
    private GovernancePrivateApi governancePrivateApi;

    @Autowired
    private GovernanceTreeApi governanceTreeApi;

    public void onEvent(Event event) {
        // The event's purge flag must equal the subclass answer: true handles only purges and
        // false handles only non-purge removals.
        if (Event.Type.BEFORE_REMOVE_DOCUMENT.equals(event.getEventType()) && event.isPurgeOperation() == acceptHandlerPurgedOperation()) {
            // Maps the removed document's path to an artifact uuid; a path that resolves to no
            // artifact is skipped.
            Uuid artifactUuid = identifierResolver.getArtifactUuid(event.getPath());
            if (artifactUuid != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Remove governance data on artifact purge event arise for artifact " + artifactUuid);
                }
                Validate.notNull(artifactUuid, "Artifact uuid must not be null.");

                // rejoin subtrees of the children without the removed artifact
                List<Uuid> children = governancePrivateApi.getArtifactsChildren(artifactUuid);
                // The excluded set holds only the removed artifact, so no child's subtree is
                // rejoined through it.
                Set<Uuid> disallowedArtifacts = new HashSet<Uuid>();
                disallowedArtifacts.add(artifactUuid);
                // Each direct child is rejoined on its own; an artifact with no children goes
                // straight to processArtifact.
                for (Uuid childUuid : children) {
                    governanceTreeApi.rejoinSubtree(childUuid, disallowedArtifacts);
                }

                // let the subclass process the artifact
                processArtifact(artifactUuid);
            }
        }
    }

    /**
     * Called after all children have been rejoined, with the removed artifact's uuid, which is
     * never null here.
     */
    public abstract void processArtifact(Uuid artifactUuid);

    /**
     * Decides which removals this handler accepts by matching Event.isPurgeOperation().
     */
    public abstract boolean acceptHandlerPurgedOperation();
}
