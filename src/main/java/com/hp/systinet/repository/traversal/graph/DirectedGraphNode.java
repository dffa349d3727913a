package com.hp.systinet.repository.traversal.graph;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Node of a {@link DirectedGraph}: its content and the nodes its edges lead to.
 *
 * @param <T> type of the content
 */
public class DirectedGraphNode<T> {

    private final T nodeContent;

    private final Set<DirectedGraphNode<T>> successors = new LinkedHashSet<DirectedGraphNode<T>>();

    DirectedGraphNode(T nodeContent) {
        this.nodeContent = nodeContent;
    }

    /**
     * Returns the content of the node.
     */
    public T getNodeContent() {
        return nodeContent;
    }

    /**
     * Returns the nodes the edges of this node lead to.
     */
    public Set<DirectedGraphNode<T>> getSuccessors() {
        return successors;
    }
}
