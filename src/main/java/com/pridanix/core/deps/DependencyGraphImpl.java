/*
 * Tracks dependency edges between transaction nodes keyed by transaction id, and reports which
 * nodes have every parent confirmed. Three maps share the same keys: nodes holds each node, while
 * parentEdges and childEdges hold the two directions of every edge, and link, remove and
 * invalidateOnParentRollback keep them mirrored. A node must be added before it can be linked, and
 * link refuses any edge that would close a cycle, logging it when a diagnostics service is
 * registered.
 */
package com.pridanix.core.deps;

import com.pridanix.api.deps.DependencyGraph;
import com.pridanix.api.deps.TransactionNode;
import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.core.Bootstrap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Full directed acyclic graph for transaction dependency tracking.
 * Thread-safe, supports multi-parent, multi-child relationships.
 */
public class DependencyGraphImpl implements DependencyGraph {

    /**
     * Edges made by link live only in the two maps below and are never written into a node's own
     * parentIds or childIds.
     */
    private final ConcurrentHashMap<Object, TransactionNode> nodes = new ConcurrentHashMap<>();
    /**
     * Child id to its parent ids, read by readyNodes; childEdges holds the reverse and is walked
     * by cycle checks and rollback.
     */
    private final ConcurrentHashMap<Object, Set<Object>> parentEdges = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Object, Set<Object>> childEdges = new ConcurrentHashMap<>();

    @Override
    public void add(TransactionNode node) {
        if (node == null || node.transactionId() == null) return;
        // A later add with an id already present is ignored, so the first node stored for an id is
        // kept.
        if (nodes.containsKey(node.transactionId())) return;
        // The edge sets exist before the node can be linked, and a concurrent add of the same id
        // keeps the sets already there.
        parentEdges.putIfAbsent(node.transactionId(), ConcurrentHashMap.newKeySet());
        childEdges.putIfAbsent(node.transactionId(), ConcurrentHashMap.newKeySet());
        nodes.putIfAbsent(node.transactionId(), node);
    }

    @Override
    public void link(Object parentId, Object childId) {
        // Both ends must already be added; linking an unknown id does nothing and logs nothing.
        if (!nodes.containsKey(parentId) || !nodes.containsKey(childId)) return;

        // Cycle detection
        if (detectCycle(childId, parentId, new HashSet<>())) {
            // Parent is already reachable from child along child edges, as when linking B to A
            // after A to B, or an id to itself; the edge is dropped and only logged.
            DiagnosticsService diag = getDiagnostics();
            if (diag != null) diag.log("deps", "ERROR", "Cycle detected between " + parentId + " and " + childId);
            return;
        }

        // A repeated link changes nothing since both sides are sets.
        parentEdges.get(childId).add(parentId);
        childEdges.get(parentId).add(childId);
    }

    @Override
    public List<TransactionNode> readyNodes() {
        List<TransactionNode> ready = new ArrayList<>();
        for (Map.Entry<Object, TransactionNode> entry : nodes.entrySet()) {
            Object id = entry.getKey();
            Set<Object> parents = parentEdges.get(id);
            if (parents == null || parents.isEmpty()) {
                ready.add(entry.getValue());
                continue;
            }

            // All parents must be in CONFIRMED state
            boolean allCommitted = true;
            for (Object parentId : parents) {
                TransactionNode parentNode = nodes.get(parentId);
                // Only the exact state string CONFIRMED counts: with parents A CONFIRMED and B
                // PENDING the loop stops at B and the child is left out.
                if (parentNode == null || !"CONFIRMED".equals(parentNode.currentState())) {
                    allCommitted = false;
                    break;
                }
            }

            if (allCommitted) {
                ready.add(entry.getValue());
            }
        }
        return Collections.unmodifiableList(ready);
    }

    @Override
    public void remove(Object id) {
        TransactionNode node = nodes.remove(id);
        if (node == null) return;

        Set<Object> parents = parentEdges.remove(id);
        Set<Object> children = childEdges.remove(id);

        // The removed id is taken out of each neighbour's opposite set, so a removed parent no
        // longer holds back its children in readyNodes.
        if (parents != null) {
            for (Object p : parents) {
                Set<Object> childSet = childEdges.get(p);
                if (childSet != null) childSet.remove(id);
            }
        }
        if (children != null) {
            for (Object c : children) {
                Set<Object> parentSet = parentEdges.get(c);
                if (parentSet != null) parentSet.remove(id);
            }
        }
    }

    /**
     * When a parent transaction rolls back, all children are invalidated.
     */
    public void invalidateOnParentRollback(Object parentId) {
        // Only direct children are handled; the concurrent set's iterator tolerates remove
        // changing it mid-loop, and each removed child's own children lose their edge to it.
        Set<Object> children = childEdges.get(parentId);
        if (children == null) return;
        for (Object childId : children) {
            TransactionNode childNode = nodes.get(childId);
            if (childNode != null) {
                nodes.put(childId, new TransactionNode(childNode.transactionId(), childNode.parentIds(),
                        childNode.childIds(), "INVALID", childNode.creationTick()));
            }
            remove(childId);
        }
    }

    /**
     * Get current node count.
     */
    public int size() {
        return nodes.size();
    }

    /**
     * Clear the entire graph.
     */
    public void clear() {
        nodes.clear();
        parentEdges.clear();
        childEdges.clear();
    }

    private boolean detectCycle(Object current, Object target, Set<Object> visited) {
        // Reaching the target means the walk from child found parent, so the new edge would close
        // a loop.
        if (current.equals(target)) return true;
        if (!visited.add(current)) return false;
        Set<Object> children = childEdges.get(current);
        if (children != null) {
            for (Object child : children) {
                if (detectCycle(child, target, visited)) return true;
            }
        }
        return false;
    }

    /**
     * Any failure in the registry lookup yields null, so link skips logging rather than throwing.
     */
    private DiagnosticsService getDiagnostics() {
        try {
            return Bootstrap.getRegistry().get(DiagnosticsService.class);
        } catch (Exception e) {
            return null;
        }
    }
}
