/*
 * Classifies a server state against a transaction's optimistic state and remembers which server
 * update objects were already handled. Update tracking uses identity hash codes rather than
 * equals, stored in a bounded first-in-first-out history held in static state shared by all
 * callers. markProcessed records an update, isDuplicate only checks, and clearHistory resets
 * everything including the duplicate counter.
 */
package com.pridanix.core.reconciliation;

import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ConfirmationMatcher;
import com.pridanix.api.registration.StateRegistry;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

public final class ConflictResolver {

    private ConflictResolver() {}

    private static final double TOLERANCE = 0.01;
    private static final int MAX_HISTORY = 1000;
    /**
     * Insertion order of the recorded hashes, used to evict the oldest one; hashSet mirrors it for
     * constant-time lookups.
     */
    private static final ConcurrentLinkedDeque<Integer> processedHashes = new ConcurrentLinkedDeque<>();
    private static final Set<Integer> hashSet = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger duplicateCount = new AtomicInteger();
    private static final List<StateRegistry.RegistryDomain> COMPARISON_ORDER = List.of(StateRegistry.RegistryDomain.GUI,
            StateRegistry.RegistryDomain.INVENTORY, StateRegistry.RegistryDomain.BLOCKS,
            StateRegistry.RegistryDomain.ENTITIES, StateRegistry.RegistryDomain.EFFECTS,
            StateRegistry.RegistryDomain.DEBUG);

    public static boolean isDuplicate(Object serverUpdate) {
        if (serverUpdate == null) return false;
        // True only for an object recorded by markProcessed and not yet evicted or cleared.
        return hashSet.contains(System.identityHashCode(serverUpdate));
    }

    public static void markProcessed(Object serverUpdate) {
        if (serverUpdate == null) return;
        int hash = System.identityHashCode(serverUpdate);
        if (!hashSet.add(hash)) {
            // Grows once each time an update already recorded is marked again.
            duplicateCount.incrementAndGet();
        } else {
            processedHashes.addLast(hash);
            // When the 1001st distinct hash arrives, the oldest is dropped from both collections,
            // so isDuplicate on that earliest update returns false again.
            if (processedHashes.size() > MAX_HISTORY) {
                Integer old = processedHashes.pollFirst();
                if (old != null) hashSet.remove(old);
            }
        }
    }

    public static ConfirmationMatcher.ConfirmationResult resolve(ActionTransaction transaction, Object serverState) {
        Object optimistic = transaction.getOptimisticStateReference();
        // Both states absent counts as agreement; exactly one absent is a rejection.
        if (optimistic == null && serverState == null) {
            return ConfirmationMatcher.ConfirmationResult.CONFIRMED;
        }
        if (optimistic == null || serverState == null) {
            return ConfirmationMatcher.ConfirmationResult.REJECTED;
        }

        if (optimistic.equals(serverState)) {
            return ConfirmationMatcher.ConfirmationResult.CONFIRMED;
        }

        // Numbers that differ by less than TOLERANCE are partial matches, for example 5.0 against
        // 5.005, a gap of 0.005. Integer 5 against Double 5.0 also lands here, because equals
        // fails across boxed types.
        if (isNumericWithinTolerance(optimistic, serverState)) {
            return ConfirmationMatcher.ConfirmationResult.PARTIALLY_CONFIRMED;
        }

        // Unequal values of the same class, like Integer 5 and 6, are rejected, as is any numeric
        // optimistic value outside tolerance. A non-numeric optimistic value of a different class
        // than the server state, such as a String against an Integer, falls through to DEFERRED.
        if (optimistic.getClass().equals(serverState.getClass()) || optimistic instanceof Number) {
            return ConfirmationMatcher.ConfirmationResult.REJECTED;
        }

        return ConfirmationMatcher.ConfirmationResult.DEFERRED;
    }

    private static boolean isNumericWithinTolerance(Object a, Object b) {
        if (a instanceof Number na && b instanceof Number nb) {
            return Math.abs(na.doubleValue() - nb.doubleValue()) < TOLERANCE;
        }
        return false;
    }

    public static int getDuplicateCount() {
        return duplicateCount.get();
    }

    public static void clearHistory() {
        processedHashes.clear();
        hashSet.clear();
        duplicateCount.set(0);
    }
}
