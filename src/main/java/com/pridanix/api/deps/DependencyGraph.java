package com.pridanix.api.deps;

import java.util.List;

/**
 * Transaction dependency graph.
 * Tracks parent/child links between transactions.
 */
public interface DependencyGraph {

    /**
     * Add a transaction node
     */
    void add(TransactionNode node);

    /**
     * Link parent and child transactions
     */
    void link(Object parentId, Object childId);

    /**
     * Get transactions with no unresolved parents
     */
    List<TransactionNode> readyNodes();

    /**
     * Remove a transaction node
     */
    void remove(Object transactionId);
}
