package com.hp.systinet.repository.traversal.graph;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Directed graph whose nodes are identified by a key and carry a content.
 *
 * @param <T> type of the node content
 */
public class DirectedGraph<T> {

    private final Map<Object, DirectedGraphNode<T>> nodes = new LinkedHashMap<Object, DirectedGraphNode<T>>();

    /**
     * Returns the node of the key, adding it with the given content when it is not there yet.
     */
    public DirectedGraphNode<T> addNode(Object key, T content) {
        DirectedGraphNode<T> node = nodes.get(key);
        if (node == null) {
            node = new DirectedGraphNode<T>(content);
            nodes.put(key, node);
        }
        return node;
    }

    /**
     * Returns the node of the key, null when absent.
     */
    public DirectedGraphNode<T> getNode(Object key) {
        return nodes.get(key);
    }

    /**
     * Adds an edge between two nodes of this graph.
     */
    public void addEdge(DirectedGraphNode<T> from, DirectedGraphNode<T> to) {
        from.getSuccessors().add(to);
    }

    /**
     * Returns the nodes, in the order they were added, whose content the filter accepts; a null
     * filter accepts all.
     */
    public Iterable<DirectedGraphNode<T>> getNodes(Predicate<? super T> filter) {
        List<DirectedGraphNode<T>> result = new ArrayList<DirectedGraphNode<T>>();
        for (DirectedGraphNode<T> node : nodes.values()) {
            if (filter == null || filter.apply(node.getNodeContent())) {
                result.add(node);
            }
        }
        return result;
    }
}
