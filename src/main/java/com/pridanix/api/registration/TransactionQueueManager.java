/*
 * Contract for a transaction queue with peek and dequeue access, plus getExpired to collect
 * expired entries.
 */
package com.pridanix.api.registration;

import java.util.Collection;

/**
 * Queues transactions.
 */
public interface TransactionQueueManager {
    void enqueue(ActionTransaction transaction);
    ActionTransaction dequeue();
    ActionTransaction peek();
    boolean isEmpty();
    int size();
    void clear();
    Collection<ActionTransaction> getExpired();
}
