/*
 * Matches server updates to pending client-side transactions and settles each one as confirmed,
 * rejected, deferred or expired. indexPending files a transaction under the position, entity id
 * and slot read reflectively from its context. observeServerUpdate reads the same keys from a
 * packet, gathers candidates through those indexes and filters them with the inner matcher and the
 * action-type check, then passes the resolved outcome to a handler. Confirmation, rejection and
 * expiry all end in removeFromIndexes, which clears the forward buckets, reverse key maps and tick
 * record together. The no-argument reconcile sweeps out timed-out transactions, and shared
 * counters feed getMetrics.
 */
package com.pridanix.core.reconciliation;

import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.events.EventBus;
import com.pridanix.api.events.HeroEvent;
import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.ConfirmationMatcher;
import com.pridanix.api.registration.ReconciliationManager;
import com.pridanix.api.registration.ReconciliationResult;
import com.pridanix.api.registration.RendererBridge;
import com.pridanix.api.registration.RollbackEngine;
import com.pridanix.api.registration.StateRegistry;
import com.pridanix.api.registration.TransactionManager;
import com.pridanix.api.registration.TransactionState;
import com.pridanix.core.monitor.PerformanceMonitorImpl;
import com.pridanix.core.transaction.TimeoutManagerImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ReconciliationManagerImpl implements ReconciliationManager {
    /**
     * These five collaborators are non-final so their setters can replace them at any time;
     * eventBus and diagnosticsService can only come through the constructor.
     */
    private TransactionManager transactionManager;
    private RollbackEngine rollbackEngine;
    private StateRegistry stateRegistry;
    private RendererBridge rendererBridge;
    private PerformanceMonitorImpl performanceMonitor;
    private final EventBus eventBus;
    private final DiagnosticsService diagnosticsService;

    /**
     * One matcher instance serves every packet; it has no fields and relies only on the static
     * extractors below.
     */
    private final ConfirmationMatcher matcher = new DefaultConfirmationMatcher();

    /**
     * Master map of pending transactions by id; isPending and getPendingMatchCount read it, and
     * findCandidates drops any indexed id whose entry here is gone.
     */
    private final ConcurrentHashMap<UUID, ActionTransaction> transactionIdIndex = new ConcurrentHashMap<>();
    /**
     * Forward indexes from a key to the ids filed under it. Position keys are strings from
     * extractPosition, often an object's toString, so a packet and a transaction share a bucket
     * only when those strings are equal.
     */
    private final ConcurrentHashMap<String, List<UUID>> positionIndex = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, List<UUID>> entityIndex = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, List<UUID>> slotIndex = new ConcurrentHashMap<>();
    /**
     * Last tick at which each transaction was examined, so a transaction is looked at no more than
     * once per tick and never for an older tick.
     */
    private final ConcurrentHashMap<UUID, Long> lastProcessedTick = new ConcurrentHashMap<>();

    /**
     * Reverse maps recording which keys each id was filed under, so removal visits only those
     * buckets instead of scanning every index.
     */
    private final ConcurrentHashMap<UUID, Set<String>> txnPositionKeys = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Set<Integer>> txnEntityKeys = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Set<Integer>> txnSlotKeys = new ConcurrentHashMap<>();

    /**
     * Outcome counters and timing totals reported by getMetrics; nothing resets them, so they only
     * grow.
     */
    private final AtomicInteger confirmedCount = new AtomicInteger();
    private final AtomicInteger rejectedCount = new AtomicInteger();
    private final AtomicInteger expiredCount = new AtomicInteger();
    private final AtomicInteger deferredCount = new AtomicInteger();
    private final AtomicLong totalProcessingTimeNanos = new AtomicLong();
    private final AtomicInteger updatesProcessed = new AtomicInteger();

    /**
     * performanceMonitor is not a parameter here and stays null until setPerformanceMonitor is
     * called.
     */
    public ReconciliationManagerImpl(TransactionManager transactionManager,
                                     RollbackEngine rollbackEngine,
                                     StateRegistry stateRegistry,
                                     RendererBridge rendererBridge,
                                     EventBus eventBus,
                                     DiagnosticsService diagnosticsService) {
        this.transactionManager = transactionManager;
        this.rollbackEngine = rollbackEngine;
        this.stateRegistry = stateRegistry;
        this.rendererBridge = rendererBridge;
        this.eventBus = eventBus;
        this.diagnosticsService = diagnosticsService;
    }

    /**
     * All collaborators start null. The four that have setters can be supplied later, and calls to
     * any collaborator are skipped while it is null.
     */
    public ReconciliationManagerImpl() {
        this(null, null, null, null, null, null);
    }

    /**
     * Compares the optimistic state with the server value directly, without the indexes or
     * collaborators. Checks run in this order: a null transaction defers, a null server state
     * rolls back, a null optimistic reference defers, and then equality or near-equality commits.
     * For example, an optimistic 10.004 against a server 10.0 commits, while 10.0 against 10.5
     * rolls back.
     */
    @Override
    public ReconciliationResult reconcile(ActionTransaction transaction, Object serverAuthoritativeState) {
        if (transaction == null) return ReconciliationResult.DEFERRED;
        if (serverAuthoritativeState == null) return ReconciliationResult.ROLLED_BACK;
        Object optimistic = transaction.getOptimisticStateReference();
        if (optimistic == null) return ReconciliationResult.DEFERRED;
        if (optimistic.equals(serverAuthoritativeState)) return ReconciliationResult.COMMITTED;
        if (isApproximatelyEqual(optimistic, serverAuthoritativeState)) return ReconciliationResult.COMMITTED;
        return ReconciliationResult.ROLLED_BACK;
    }

    /**
     * Numbers of any boxed type are compared as doubles and count as equal when they differ by
     * less than 0.01. For example, 3 and 3.005 differ by 0.005 and match, while 3 and 3.02 do not.
     * Any pair that isn't two numbers is unequal here, leaving only the exact equals check.
     */
    private boolean isApproximatelyEqual(Object a, Object b) {
        if (a instanceof Number na && b instanceof Number nb) {
            return Math.abs(na.doubleValue() - nb.doubleValue()) < 0.01;
        }
        return false;
    }

    @Override
    public boolean isAuthoritative(Object serverState) {
        // Any non-null state counts as authoritative; the value itself is not inspected.
        return serverState != null;
    }

    @Override
    public void setTransactionManager(TransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    @Override
    public void setRollbackEngine(RollbackEngine rollbackEngine) {
        this.rollbackEngine = rollbackEngine;
    }

    @Override
    public void setStateRegistry(StateRegistry stateRegistry) {
        this.stateRegistry = stateRegistry;
    }

    public void setRendererBridge(RendererBridge rendererBridge) {
        this.rendererBridge = rendererBridge;
    }

    public void setPerformanceMonitor(PerformanceMonitorImpl performanceMonitor) {
        this.performanceMonitor = performanceMonitor;
    }

    @Override
    public void observeServerUpdate(Object packet, Object world, long tick) {
        // The whole body sits inside try, so the finally block times every call, including the
        // early return for a null packet, which still counts toward updatesProcessed and the
        // average.
        long start = System.nanoTime();
        try {
            if (packet == null) return;

            List<ActionTransaction> candidates = findCandidates(packet);

            for (ActionTransaction txn : candidates) {
                UUID id = txn.getId();

                // A transaction is skipped unless this tick is strictly later than its recorded
                // one: with a record of 100, ticks 99 and 100 are skipped and 101 proceeds. The
                // tick is recorded before matching, so a packet that reaches a transaction but
                // does not match it still uses up that tick for it.
                Long lastTick = lastProcessedTick.get(id);
                if (lastTick != null && tick <= lastTick) continue;
                lastProcessedTick.put(id, tick);

                // Sharing an index bucket only proves a shared key, so the matcher re-checks
                // against the transaction itself, and validateActionType then turns away pairings
                // such as a slot packet with a block placement.
                if (!matcher.matches(txn, packet)) continue;
                if (!validateActionType(txn, packet)) continue;

                ConfirmationMatcher.ConfirmationResult result = matcher.resolve(txn, packet);
                // PARTIALLY_CONFIRMED is settled exactly like CONFIRMED and removes the
                // transaction from the indexes, while DEFERRED leaves it indexed for a later tick
                // or for expiry.
                switch (result) {
                    case CONFIRMED, PARTIALLY_CONFIRMED -> handleConfirmed(txn, packet);
                    case REJECTED -> handleRejected(txn, packet);
                    case DEFERRED -> handleDeferred(txn, packet);
                }
            }

            // Logged only when no bucket yielded a live transaction, not when candidates were
            // found but all were skipped.
            if (candidates.isEmpty()) {
                if (diagnosticsService != null) diagnosticsService.log("reconciliation", "INFO", "No candidate found for packet at tick " + tick);
            }
        } finally {
            long elapsed = System.nanoTime() - start;
            totalProcessingTimeNanos.addAndGet(elapsed);
            updatesProcessed.incrementAndGet();
            if (performanceMonitor != null) performanceMonitor.recordReconciliationDuration(elapsed);
        }
    }

    // candidate lookup: find txns matching by position, entity, or slot

    private List<ActionTransaction> findCandidates(Object packet) {
        // A LinkedHashSet merges ids found under more than one key, so a transaction indexed by
        // both position and entity appears once, in position, entity, slot order.
        Set<UUID> ids = new LinkedHashSet<>();

        String pos = extractPosition(packet);
        if (pos != null) {
            List<UUID> list = positionIndex.get(pos);
            if (list != null) ids.addAll(list);
        }

        Integer entityId = extractEntityId(packet);
        if (entityId != null) {
            List<UUID> list = entityIndex.get(entityId);
            if (list != null) ids.addAll(list);
        }

        Integer slot = extractSlot(packet);
        if (slot != null) {
            List<UUID> list = slotIndex.get(slot);
            if (list != null) ids.addAll(list);
        }

        if (ids.isEmpty()) return Collections.emptyList();

        List<ActionTransaction> result = new ArrayList<>(ids.size());
        // Each id is looked up again and dropped if absent, which covers a transaction removed
        // after its bucket was read.
        for (UUID id : ids) {
            ActionTransaction txn = transactionIdIndex.get(id);
            if (txn != null) result.add(txn);
        }

        return result;
    }

    // action type validation
    // if the packet indicates a position-based event, it should match
    // BLOCK_PLACEMENT or BLOCK_REMOVAL, not INVENTORY_CLICK

    private boolean validateActionType(ActionTransaction txn, Object packet) {
        // Only one key decides, checked in the order position, entity id, slot, so a packet
        // carrying both a position and an entity id is judged as a block event. A transaction
        // without an action type passes, as does a packet with none of the three keys.
        ActionType actionType = txn.getActionType();
        if (actionType == null) return true;

        if (extractPosition(packet) != null) {
            return actionType == ActionType.BLOCK_PLACEMENT
                || actionType == ActionType.BLOCK_REMOVAL;
        } else if (extractEntityId(packet) != null) {
            return actionType == ActionType.ENTITY_INTERACT
                || actionType == ActionType.COMBAT_HIT;
        } else if (extractSlot(packet) != null) {
            return actionType == ActionType.INVENTORY_CLICK
                || actionType == ActionType.INVENTORY_DRAG;
        }

        return true;
    }

    // state transitions

    private void handleConfirmed(ActionTransaction txn, Object packet) {
        // Marks the transaction confirmed in the registry and the transaction manager, clears
        // temporary visuals, then removes it from every index before counting and publishing, so
        // the event goes out after isPending already reports false.
        UUID id = txn.getId();
        if (stateRegistry != null) stateRegistry.confirm(id);
        if (transactionManager != null) transactionManager.transition(id, TransactionState.CONFIRMED);
        if (rendererBridge != null) rendererBridge.clearTemporaryVisuals();
        removeFromIndexes(id);
        confirmedCount.incrementAndGet();
        if (eventBus != null) eventBus.publish(new TransactionConfirmedEvent(txn));
        if (diagnosticsService != null) diagnosticsService.log("reconciliation", "INFO", "Confirmed " + id);
    }

    /**
     * The rollback engine undoes the transaction first, and the registry entry is rolled back
     * rather than confirmed. The remaining steps match handleConfirmed, including removal before
     * the event is published.
     */
    private void handleRejected(ActionTransaction txn, Object packet) {
        UUID id = txn.getId();
        if (rollbackEngine != null) rollbackEngine.rollback(txn);
        if (stateRegistry != null) stateRegistry.rollback(id);
        if (transactionManager != null) transactionManager.transition(id, TransactionState.ROLLED_BACK);
        if (rendererBridge != null) rendererBridge.clearTemporaryVisuals();
        removeFromIndexes(id);
        rejectedCount.incrementAndGet();
        if (eventBus != null) eventBus.publish(new TransactionRejectedEvent(txn));
        if (diagnosticsService != null) diagnosticsService.log("reconciliation", "WARN", "Rejected " + id);
    }

    private void handleDeferred(ActionTransaction txn, Object packet) {
        // Only counts and logs: the transaction stays in every index and keeps its tick record, so
        // it is reconsidered only for a packet with a later tick or removed by the expiry sweep.
        deferredCount.incrementAndGet();
        if (diagnosticsService != null) diagnosticsService.log("reconciliation", "INFO", "Deferred " + txn.getId());
    }

    @Override
    public void reconcile() {
        // Finds transactions older than their timeout by comparing System.nanoTime with each
        // creation time. A 20-tick timeout expires once elapsed exceeds 20 times
        // TimeoutManagerImpl.TICK_NANOS, and an elapsed time exactly equal to that does not yet
        // expire. Expired ids are collected in one pass and handled in a second.
        long now = System.nanoTime();
        List<UUID> expired = new ArrayList<>();

        for (ActionTransaction txn : transactionIdIndex.values()) {
            long elapsed = now - txn.getCreationTimeNanos();
            long timeoutNanos = txn.getTimeoutTicks() * TimeoutManagerImpl.TICK_NANOS;
            if (elapsed > timeoutNanos) {
                expired.add(txn.getId());
            }
        }

        for (UUID id : expired) {
            // The remove result is checked because the transaction may have been settled since the
            // first pass, for instance by a confirming packet or removeFromPending; a null means
            // it is already gone, so it is skipped.
            ActionTransaction txn = transactionIdIndex.remove(id);
            if (txn == null) continue;

            if (rollbackEngine != null) rollbackEngine.rollback(txn);
            // Expiry removes the registry entry, whereas handleRejected calls the registry's
            // rollback.
            if (stateRegistry != null) stateRegistry.remove(id);
            if (transactionManager != null) transactionManager.transition(id, TransactionState.ROLLED_BACK);

            // transactionIdIndex was already cleared above; this call clears the remaining
            // buckets, reverse maps and tick record.
            removeFromIndexes(id);
            expiredCount.incrementAndGet();
            if (eventBus != null) eventBus.publish(new TransactionExpiredEvent(txn));
            if (diagnosticsService != null) diagnosticsService.log("reconciliation", "WARN", "Expired " + id);
        }
    }

    // indexing lifecycle

    public synchronized void indexPending(ActionTransaction txn) {
        // Keys come from the context snapshot when one exists, otherwise from the optimistic
        // reference, and the two are never combined. A transaction with no extractable key is
        // stored in transactionIdIndex only, so no packet can find it, and only the expiry sweep
        // or removeFromPending removes it.
        if (txn == null) return;
        UUID id = txn.getId();

        transactionIdIndex.put(id, txn);

        Object ctx = txn.getContextSnapshot();
        Object opt = txn.getOptimisticStateReference();
        Object source = ctx != null ? ctx : opt;

        String pos = extractPosition(source);
        if (pos != null) {
            // Each key found files the id in its forward bucket and records the key in the id's
            // reverse set, which removeFromIndexes relies on. Copy-on-write buckets let
            // findCandidates iterate a bucket while ids are added or removed.
            positionIndex.computeIfAbsent(pos, k -> new CopyOnWriteArrayList<>()).add(id);
            txnPositionKeys.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet()).add(pos);
        }

        Integer eid = extractEntityId(source);
        if (eid != null) {
            entityIndex.computeIfAbsent(eid, k -> new CopyOnWriteArrayList<>()).add(id);
            txnEntityKeys.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet()).add(eid);
        }

        Integer slot = extractSlot(source);
        if (slot != null) {
            slotIndex.computeIfAbsent(slot, k -> new CopyOnWriteArrayList<>()).add(id);
            txnSlotKeys.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet()).add(slot);
        }
    }

    /**
     * Clears every trace of the id without calling collaborators, counting or publishing events;
     * an id that isn't indexed leaves everything unchanged.
     */
    public void removeFromPending(UUID transactionId) {
        removeFromIndexes(transactionId);
    }

    /**
     * The reverse maps (txnPositionKeys and the others) list the buckets this id was added to, so
     * removal visits only those buckets. Buckets left empty are dropped from the index; both this
     * and indexPending hold the lock, so no id is added to a bucket as it is dropped.
     */
    private synchronized void removeFromIndexes(UUID id) {
        transactionIdIndex.remove(id);

        Set<String> posKeys = txnPositionKeys.remove(id);
        if (posKeys != null) {
            for (String key : posKeys) {
                List<UUID> list = positionIndex.get(key);
                if (list != null) {
                    list.remove(id);
                    // Dropping emptied buckets stops the index maps from keeping keys after their
                    // transactions finish.
                    if (list.isEmpty()) positionIndex.remove(key);
                }
            }
        }

        Set<Integer> entKeys = txnEntityKeys.remove(id);
        if (entKeys != null) {
            for (Integer key : entKeys) {
                List<UUID> list = entityIndex.get(key);
                if (list != null) {
                    list.remove(id);
                    if (list.isEmpty()) entityIndex.remove(key);
                }
            }
        }

        Set<Integer> slotKeys = txnSlotKeys.remove(id);
        if (slotKeys != null) {
            for (Integer key : slotKeys) {
                List<UUID> list = slotIndex.get(key);
                if (list != null) {
                    list.remove(id);
                    if (list.isEmpty()) slotIndex.remove(key);
                }
            }
        }

        // Dropping the tick record means that if the same id is indexed again, it starts with no
        // tick guard.
        lastProcessedTick.remove(id);
    }

    @Override
    public int getPendingMatchCount() {
        // Counts every tracked transaction, whether or not any packet has matched it yet.
        return transactionIdIndex.size();
    }

    @Override
    public Map<String, Number> getMetrics() {
        Map<String, Number> m = new HashMap<>();
        m.put("confirmedCount", confirmedCount.get());
        m.put("rejectedCount", rejectedCount.get());
        m.put("expiredCount", expiredCount.get());
        m.put("deferredCount", deferredCount.get());
        m.put("pendingCount", transactionIdIndex.size());
        m.put("updatesProcessed", updatesProcessed.get());
        // Integer division of total nanoseconds by update count: 3 updates taking 1000 ns in all
        // report 333, and with no updates the average is 0 instead of dividing by zero.
        long avg = updatesProcessed.get() > 0 ? totalProcessingTimeNanos.get() / updatesProcessed.get() : 0;
        m.put("avgProcessingTimeNanos", avg);
        return m;
    }

    // reflective extractors

    static String extractPosition(Object obj) {
        // Scans public no-argument, non-void methods and uses the first one with a position-like
        // name. The order of getMethods is unspecified, so if several such names exist, the one
        // chosen is not fixed.
        if (obj == null) return null;
        try {
            for (Method m : obj.getClass().getMethods()) {
                if (m.getParameterCount() == 0 && m.getReturnType() != void.class) {
                    String name = m.getName();
                    // getTargetPosition is the hooks' ActionContext, an anonymous class whose
                    // public methods still need access granted.
                    if (name.equals("getPosition") || name.equals("getPos") || name.equals("pos")
                            || name.equals("getTargetPosition") || name.equals("getBlockPos")) {
                        m.setAccessible(true);
                        Object result = m.invoke(obj);
                        // A target such as a hit result carries its block position one level
                        // down.
                        String nested = extractPosition(result);
                        // If the result holds no position of its own, its toString becomes the
                        // key; a null result returns null at once, without trying other methods.
                        return nested != null ? nested : result == null ? null : result.toString();
                    }
                }
            }
        } catch (Exception e) {
            // silent fail -- the matcher will use entityId or slot
        }
        // Reached when the object has no method with any of these names.
        return null;
    }

    /**
     * Only methods returning int or Integer qualify, so a getId returning another type is passed
     * over and the scan continues. Any exception, including a failed invoke, yields null.
     */
    static Integer extractEntityId(Object obj) {
        if (obj == null) return null;
        try {
            for (Method m : obj.getClass().getMethods()) {
                if (m.getParameterCount() == 0) {
                    String name = m.getName();
                    if ((name.equals("getEntityId") || name.equals("entityId") || name.equals("getId"))
                            && (m.getReturnType() == int.class || m.getReturnType() == Integer.class)) {
                        return (Integer) m.invoke(obj);
                    }
                }
            }
        } catch (Exception e) {
            // silent fail
        }
        return null;
    }

    /**
     * As with the entity id, a slot-named method with a non-int return type is skipped, and any
     * exception yields null.
     */
    static Integer extractSlot(Object obj) {
        if (obj == null) return null;
        try {
            for (Method m : obj.getClass().getMethods()) {
                if (m.getParameterCount() == 0) {
                    String name = m.getName();
                    if ((name.equals("getSlot") || name.equals("slot") || name.equals("getSelectedSlot"))
                            && (m.getReturnType() == int.class || m.getReturnType() == Integer.class)) {
                        m.setAccessible(true);
                        return (Integer) m.invoke(obj);
                    }
                }
            }
        } catch (Exception e) {
            // silent fail
        }
        return null;
    }

    /**
     * Returns the first state-named getter's result, which may itself be null. With no such
     * getter, or if any reflective call throws, the packet itself serves as the server state.
     */
    static Object extractServerState(Object packet) {
        if (packet == null) return null;
        try {
            for (Method m : packet.getClass().getMethods()) {
                if (m.getParameterCount() == 0 && m.getReturnType() != void.class) {
                    String name = m.getName();
                    if (name.equals("getState") || name.equals("getNewState") || name.equals("getServerState")) {
                        return m.invoke(packet);
                    }
                }
            }
            return packet;
        } catch (Exception e) {
            return packet;
        }
    }

    public boolean isPending(UUID id) {
        // True while the id remains in transactionIdIndex, which the confirm and reject handlers,
        // the expiry sweep and removeFromPending all clear.
        return transactionIdIndex.containsKey(id);
    }

    /**
     * Keys are tried in the order position, entity id, slot, and the first equal pair wins.
     * Position is compared with both the context snapshot and the optimistic reference, while
     * entity id and slot are compared with the context snapshot only.
     */
    private class DefaultConfirmationMatcher implements ConfirmationMatcher {
        @Override
        public boolean matches(ActionTransaction transaction, Object serverUpdatePacket) {
            String pos = extractPosition(serverUpdatePacket);
            if (pos != null) {
                Object ctx = transaction.getContextSnapshot();
                if (ctx != null) {
                    String txnPos = extractPosition(ctx);
                    if (txnPos != null && txnPos.equals(pos)) return true;
                }
                Object opt = transaction.getOptimisticStateReference();
                if (opt != null) {
                    String optPos = extractPosition(opt);
                    if (optPos != null && optPos.equals(pos)) return true;
                }
            }

            Integer eid = extractEntityId(serverUpdatePacket);
            if (eid != null) {
                Object ctx = transaction.getContextSnapshot();
                if (ctx != null) {
                    Integer txnEid = extractEntityId(ctx);
                    if (txnEid != null && txnEid.equals(eid)) return true;
                }
            }

            Integer slot = extractSlot(serverUpdatePacket);
            if (slot != null) {
                Object ctx = transaction.getContextSnapshot();
                if (ctx != null) {
                    Integer txnSlot = extractSlot(ctx);
                    if (txnSlot != null && txnSlot.equals(slot)) return true;
                }
            }

            return false;
        }

        @Override
        public ConfirmationMatcher.ConfirmationResult resolve(ActionTransaction transaction, Object serverUpdatePacket) {
            // The packet's state, or the packet itself when it has no state getter, goes to
            // ConflictResolver, whose result drives the switch in observeServerUpdate.
            Object serverState = extractServerState(serverUpdatePacket);
            return ConflictResolver.resolve(transaction, serverState);
        }
    }

    /**
     * Carries the settled transaction and the wall-clock milliseconds at construction. It is
     * published after the outcome is applied, so it reports the POST phase and cannot be canceled.
     */
    public static class TransactionConfirmedEvent implements HeroEvent {
        private final ActionTransaction transaction;
        private final long timestamp;

        public TransactionConfirmedEvent(ActionTransaction transaction) {
            this.transaction = transaction;
            this.timestamp = System.currentTimeMillis();
        }

        public ActionTransaction getTransaction() { return transaction; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
    }

    /**
     * Same shape as TransactionConfirmedEvent, published by handleRejected after the rollback and
     * index removal.
     */
    public static class TransactionRejectedEvent implements HeroEvent {
        private final ActionTransaction transaction;
        private final long timestamp;

        public TransactionRejectedEvent(ActionTransaction transaction) {
            this.transaction = transaction;
            this.timestamp = System.currentTimeMillis();
        }

        public ActionTransaction getTransaction() { return transaction; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
    }

    /**
     * Same shape again, published by the expiry sweep in the no-argument reconcile once the
     * transaction is rolled back and removed.
     */
    public static class TransactionExpiredEvent implements HeroEvent {
        private final ActionTransaction transaction;
        private final long timestamp;

        public TransactionExpiredEvent(ActionTransaction transaction) {
            this.transaction = transaction;
            this.timestamp = System.currentTimeMillis();
        }

        public ActionTransaction getTransaction() { return transaction; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
    }
}
