/*
 * Tracks outgoing action transactions, matches incoming packets against them by world and packet
 * classification, and passes each match to a reconciliation manager while counting matches, misses
 * and time spent. A transaction must first be registered through correlateOutgoing or
 * indexTransaction before an incoming packet can match it. It leaves the pending map only through
 * removeTransaction or clear, so matching alone never removes it. The counters that
 * correlateIncoming updates are reported by getCorrelationMetrics.
 */
package com.pridanix.core.network;

import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.ReconciliationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class CorrelationEngine {
    /**
     * Maps packet id to transaction id and is written only by correlateOutgoing; matching scans
     * pendingTransactions instead, and this map feeds only the mapping-count metric and the
     * cleanup paths.
     */
    private final ConcurrentHashMap<Long, UUID> packetIdToTransaction = new ConcurrentHashMap<>();
    /**
     * Keyed by transaction id, so registering a transaction whose id is already present replaces
     * the earlier entry.
     */
    private final ConcurrentHashMap<UUID, ActionTransaction> pendingTransactions = new ConcurrentHashMap<>();
    private final ReconciliationManager reconciliationManager;
    private final AtomicLong totalCorrelationTimeNanos = new AtomicLong(0);
    private final AtomicInteger correlationCount = new AtomicInteger(0);
    private final AtomicInteger matchedCount = new AtomicInteger(0);
    private final AtomicInteger unmatchedCount = new AtomicInteger(0);

    public CorrelationEngine(ReconciliationManager reconciliationManager) {
        this.reconciliationManager = reconciliationManager;
    }

    public void correlateOutgoing(ObservedPacket packet, ActionTransaction transaction) {
        // Null arguments are ignored without recording anything, so a later incoming packet cannot
        // match them.
        if (packet == null || transaction == null) {
            return;
        }
        packetIdToTransaction.put(packet.getPacketId(), transaction.getId());
        pendingTransactions.put(transaction.getId(), transaction);
    }

    public void correlateIncoming(ObservedPacket packet) {
        if (packet == null) {
            return;
        }

        // The measured span covers both the match lookup and the hand-off to reconciliation.
        long start = System.nanoTime();

        // Attempt to find a matching pending transaction
        ActionTransaction matched = findMatch(packet);

        if (matched != null) {
            matchedCount.incrementAndGet();
            // Hand the packet off for reconciliation
            publishReconciliationCandidate(packet, matched);
        } else {
            // Misses also count toward correlationCount, so they lower matchRate in
            // getCorrelationMetrics.
            unmatchedCount.incrementAndGet();
        }

        long elapsed = System.nanoTime() - start;
        totalCorrelationTimeNanos.addAndGet(elapsed);
        correlationCount.incrementAndGet();
    }

    /**
     * Returns the first pending transaction whose world equals the packet's world (any world when
     * the packet's is null) and whose action type suits the packet's classification.
     * ConcurrentHashMap fixes no iteration order, so with several eligible transactions the one
     * returned is not predictable.
     */
    public ActionTransaction findMatch(ObservedPacket incoming) {
        String world = incoming.getWorld();
        PacketClassification classification = incoming.getClassification();

        for (Map.Entry<UUID, ActionTransaction> entry : pendingTransactions.entrySet()) {
            ActionTransaction txn = entry.getValue();
            // Match by world (when known) and classification type
            if (world != null && !world.equals(txn.getWorldId())) continue;
            if (!classificationMatchesActionType(classification, txn.getActionType())) continue;
            return txn;
        }
        return null;
    }

    /**
     * Applies the same world and classification rules to a caller-supplied list; here the first
     * eligible entry in list order wins, and null is returned when none qualifies.
     */
    public ActionTransaction findMatch(ObservedPacket incoming, List<ActionTransaction> candidates) {
        String world = incoming.getWorld();
        PacketClassification classification = incoming.getClassification();

        for (ActionTransaction txn : candidates) {
            if (world != null && !world.equals(txn.getWorldId())) continue;
            if (!classificationMatchesActionType(classification, txn.getActionType())) continue;
            return txn;
        }
        return null;
    }

    public void publishReconciliationCandidate(ObservedPacket incoming, ActionTransaction matched) {
        if (reconciliationManager != null) {
            // The packet itself is forwarded only when it carries a related transaction, otherwise
            // null is passed; world and tick are passed in both cases, and nothing happens when no
            // manager was given.
            Object rawPacket = incoming.getRelatedTransaction() != null ? incoming : null;
            reconciliationManager.observeServerUpdate(rawPacket, incoming.getWorld(), incoming.getTick());
        }
    }

    public void indexTransaction(ActionTransaction transaction) {
        if (transaction != null) {
            pendingTransactions.put(transaction.getId(), transaction);
        }
    }

    public void removeTransaction(UUID transactionId) {
        if (transactionId != null) {
            pendingTransactions.remove(transactionId);
            // The map is keyed by packet id, so the mapping is found through its value; removing
            // from the values view deletes one entry whose value equals this id.
            packetIdToTransaction.values().remove(transactionId);
        }
    }

    /**
     * Each request classification and its server-side counterpart accept the same action types,
     * for example BLOCK_INTERACTION and BLOCK_UPDATE both accept placement and removal. This lets
     * both directions correlate with one transaction; MOVEMENT, CHUNK_UPDATE, DISCONNECT and null
     * inputs match nothing.
     */
    private boolean classificationMatchesActionType(PacketClassification classification, ActionType actionType) {
        if (classification == null || actionType == null) return false;
        return switch (classification) {
            case BLOCK_INTERACTION -> actionType == ActionType.BLOCK_PLACEMENT || actionType == ActionType.BLOCK_REMOVAL;
            case ENTITY_INTERACTION -> actionType == ActionType.ENTITY_INTERACT || actionType == ActionType.COMBAT_HIT;
            case INVENTORY_CLICK -> actionType == ActionType.INVENTORY_CLICK || actionType == ActionType.INVENTORY_DRAG;
            case GUI_INTERACTION -> actionType == ActionType.DOOR_INTERACT || actionType == ActionType.BUTTON_INTERACT || actionType == ActionType.LEVER_INTERACT;
            case BLOCK_UPDATE -> actionType == ActionType.BLOCK_PLACEMENT || actionType == ActionType.BLOCK_REMOVAL;
            case ENTITY_UPDATE -> actionType == ActionType.ENTITY_INTERACT || actionType == ActionType.COMBAT_HIT;
            case INVENTORY_SYNC -> actionType == ActionType.INVENTORY_CLICK || actionType == ActionType.INVENTORY_DRAG;
            default -> false;
        };
    }

    public Map<String, Number> getCorrelationMetrics() {
        Map<String, Number> metrics = new HashMap<>();
        metrics.put("matchedCount", matchedCount.get());
        metrics.put("unmatchedCount", unmatchedCount.get());
        metrics.put("pendingTransactions", pendingTransactions.size());
        metrics.put("packetIdMappings", packetIdToTransaction.size());

        // With 3 matches over 4 correlations the rate is 0.75; it is 0.0 before any incoming
        // packet is correlated.
        double matchRate = correlationCount.get() > 0
                ? (double) matchedCount.get() / correlationCount.get()
                : 0.0;
        metrics.put("matchRate", matchRate);

        // Nanoseconds are divided by the count and then by 1000, so 6000 ns over 4 correlations
        // gives 1.5 microseconds.
        double avgCorrelationTimeMicros = correlationCount.get() > 0
                ? (double) totalCorrelationTimeNanos.get() / correlationCount.get() / 1000.0
                : 0.0;
        metrics.put("avgCorrelationTimeMicros", avgCorrelationTimeMicros);

        return metrics;
    }

    public int getPendingTransactionCount() {
        return pendingTransactions.size();
    }

    /**
     * Unlike removeTransaction, this also zeroes every counter, so the metrics restart from an
     * empty state.
     */
    public void clear() {
        packetIdToTransaction.clear();
        pendingTransactions.clear();
        correlationCount.set(0);
        matchedCount.set(0);
        unmatchedCount.set(0);
        totalCorrelationTimeNanos.set(0);
    }
}
