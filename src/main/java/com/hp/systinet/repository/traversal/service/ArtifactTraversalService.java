package com.hp.systinet.repository.traversal.service;

import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Relation;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.repository.traversal.graph.DirectedGraph;
import com.hp.systinet.repository.traversal.graph.DirectedGraphNode;
import com.hp.systinet.repository.traversal.rule.RelationshipDirection;

import java.util.ArrayDeque;
import java.util.Deque;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Traverses the stored relations of artifacts.
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class ArtifactTraversalService {

    @Autowired
    private RepositoryService repository;

    /**
     * Walks breadth-first from the start artifact along the stored relations that the command's
     * rule set follows (in the rule's direction, from and to the types it names), up to the
     * maximal depth. Relations to deleted artifacts and to artifacts the caller cannot read are not
     * followed. Returns the graph of the reached artifacts (the start one first, as given; the others
     * loaded without properties) with an edge along each followed relation, from the artifact walked from.
     */
    public DirectedGraph<ArtifactBase> traverseRepository(TraversalCommand command) {
        DirectedGraph<ArtifactBase> graph = new DirectedGraph<ArtifactBase>();
        ArtifactBase start = command.getStart();
        graph.addNode(start.get_uuid(), start);
        Deque<ArtifactBase> level = new ArrayDeque<ArtifactBase>();
        level.add(start);
        for (int depth = 0; !level.isEmpty()
                && (command.getMaximalDepth() == TraversalCommand.UNLIMITED || depth < command.getMaximalDepth()); depth++) {
            Deque<ArtifactBase> next = new ArrayDeque<ArtifactBase>();
            for (ArtifactBase current : level) {
                ArtifactBase withRelations = repository.getArtifact(current.get_uuid(), ArtifactPartSelector.RELATIONS);
                if (withRelations == null) {
                    continue;
                }
                DirectedGraphNode<ArtifactBase> from = graph.getNode(current.get_uuid());
                for (Relation relation : withRelations.getRelations()) {
                    RelationshipDirection direction = relation.isOutgoing() ? RelationshipDirection.OUTGOING
                            : RelationshipDirection.INCOMING;
                    Uuid other = relation.isOutgoing() ? relation.getTargetId() : relation.getSourceId();
                    if (other == null || !command.getRuleSet().matches(withRelations.getArtifactDescriptor(),
                            relation.getName(), null, direction)) {
                        continue;
                    }
                    DirectedGraphNode<ArtifactBase> to = graph.getNode(other);
                    ArtifactBase neighbour = to != null ? to.getNodeContent()
                            : repository.getArtifact(other, ArtifactPartSelector.NO_PROPERTIES);
                    if (neighbour == null || neighbour.is_deleted() || !command.getRuleSet().matches(
                            withRelations.getArtifactDescriptor(), relation.getName(), neighbour.getArtifactDescriptor(),
                            direction)) {
                        continue;
                    }
                    if (to == null) {
                        to = graph.addNode(other, neighbour);
                        next.add(neighbour);
                    }
                    graph.addEdge(from, to);
                }
            }
            level = next;
        }
        return graph;
    }
}
