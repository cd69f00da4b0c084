/*
 * Rolls back action transactions. It picks a strategy per transaction, refuses repeated or
 * overlapping rollbacks of one id, and fetches the stored snapshot. It then rolls back registry
 * state keyed to action types earlier in ROLLBACK_ORDER, applies the strategy and marks the
 * transaction rolled back. The instant strategy renders at once; the others queue an
 * AnimatedRollback that onTick advances and ends by releasing the snapshot. A failure gets one
 * retry and then a forced cleanup, and a missing snapshot goes straight to that cleanup. Shared
 * state sits in concurrent maps, a concurrent set and a copy-on-write list keyed by transaction
 * id.
 */
package com.pridanix.core.rollback;

import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.events.EventBus;
import com.pridanix.api.events.HeroEvent;
import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.RendererBridge;
import com.pridanix.api.registration.RollbackEngine;
import com.pridanix.api.registration.RollbackStrategy;
import com.pridanix.api.registration.SnapshotManager;
import com.pridanix.api.registration.StateRegistry;
import com.pridanix.api.registration.TransactionState;
import com.pridanix.core.monitor.PerformanceMonitorImpl;
import com.pridanix.core.transaction.ActionTransactionImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * RollbackEngine implementation with multiple rollback strategies,
 * transaction-specific strategy overrides, resolution logic, animated
 * rollback processing, double-rollback prevention, and coordination
 * with SnapshotManager / StateRegistry.
 */
public class RollbackEngineImpl implements RollbackEngine {

    // ======================================================================
    //  Internal data structures
    // ======================================================================

    /** Tracks an in-progress animated rollback. */
    public record AnimatedRollback(
            UUID transactionId,
            Object target,
            RollbackStrategy strategy,
            long startTime,
            long duration
    ) {}

    // ======================================================================
    //  Thread-safe state
    // ======================================================================

    private final ConcurrentHashMap<UUID, RollbackStrategy> strategyMap =
            new ConcurrentHashMap<>();

    /**
     * Strategies per action type, seeded by registerDefaults and changed by setStrategy.
     * resolveStrategy consults them after a per-transaction override and before the transaction's
     * own strategy.
     */
    private final ConcurrentHashMap<ActionType, RollbackStrategy> defaultStrategies =
            new ConcurrentHashMap<>();

    /**
     * Marks ids whose rollback call is in progress. The value is always TRUE; only the presence of
     * the key matters, and putIfAbsent on it makes the claim atomic.
     */
    private final ConcurrentHashMap<UUID, Boolean> rollingBack =
            new ConcurrentHashMap<>();

    /**
     * Ids that finished, either by a successful rollback, a successful retry or a forced cleanup.
     * Once an id is here, rollback logs a double rollback and canRollback returns false.
     */
    private final Set<UUID> rolledBackTransactions =
            ConcurrentHashMap.newKeySet();

    /**
     * Failure count per id, kept only while handleRollbackFailure runs, because both of its exits
     * remove the entry.
     */
    private final ConcurrentHashMap<UUID, Integer> retryAttempts =
            new ConcurrentHashMap<>();

    /**
     * Copy-on-write so onTick can iterate and remove while other threads add entries without
     * locking.
     */
    private final CopyOnWriteArrayList<AnimatedRollback> activeAnimations =
            new CopyOnWriteArrayList<>();

    // ======================================================================
    //  Dependencies
    // ======================================================================

    private final SnapshotManager snapshotManager;
    /**
     * snapshotManager above may be null; each use checks for it. The registry, bus, diagnostics
     * and renderer are used without null checks, so they must be supplied.
     */
    private final StateRegistry stateRegistry;
    private final EventBus eventBus;
    private final DiagnosticsService diagnosticsService;
    private final RendererBridge rendererBridge;
    /**
     * Optional; when set, the duration of each completed rollback is recorded there.
     */
    private volatile PerformanceMonitorImpl performanceMonitor;

    // ======================================================================
    //  Configuration
    // ======================================================================

    private RollbackStrategy globalDefault = RollbackStrategy.INSTANT;

    // ======================================================================
    //  Dependency-based rollback ordering
    // ======================================================================

    private static final List<ActionType> ROLLBACK_ORDER = List.of(
            ActionType.DOOR_INTERACT,
            ActionType.BUTTON_INTERACT,
            ActionType.LEVER_INTERACT,
            ActionType.INVENTORY_CLICK,
            ActionType.INVENTORY_DRAG,
            ActionType.ENTITY_INTERACT,
            ActionType.COMBAT_HIT,
            ActionType.BLOCK_PLACEMENT,
            ActionType.BLOCK_REMOVAL
    );

    // ======================================================================
    //  Construction
    // ======================================================================

    /**
     * Create a RollbackEngineImpl.
     *
     * @param snapshotManager manager to retrieve/release snapshots
     * @param stateRegistry   state registry to restore states
     * @param eventBus        event bus to publish rollback events
     * @param diagnosticsService diagnostics for error reporting
     * @param rendererBridge  renderer to animate rollbacks
     */
    public RollbackEngineImpl(SnapshotManager snapshotManager,
                              StateRegistry stateRegistry,
                              EventBus eventBus,
                              DiagnosticsService diagnosticsService,
                              RendererBridge rendererBridge) {
        this.snapshotManager = snapshotManager;
        this.stateRegistry = stateRegistry;
        this.eventBus = eventBus;
        this.diagnosticsService = diagnosticsService;
        this.rendererBridge = rendererBridge;
        // Runs last, so a new engine already resolves every seeded action type to a strategy
        // without any setStrategy call.
        registerDefaults();
    }

    // ======================================================================
    //  Default action-type strategies
    // ======================================================================

    private void registerDefaults() {
        // The nine types seeded here are the nine in ROLLBACK_ORDER. For these types resolution
        // never reaches the transaction's own strategy or the global default unless setStrategy
        // removes the entry.
        defaultStrategies.put(ActionType.BLOCK_PLACEMENT, RollbackStrategy.INSTANT);
        defaultStrategies.put(ActionType.BLOCK_REMOVAL, RollbackStrategy.INSTANT);
        defaultStrategies.put(ActionType.ENTITY_INTERACT, RollbackStrategy.ANIMATED);
        defaultStrategies.put(ActionType.INVENTORY_CLICK, RollbackStrategy.INSTANT);
        defaultStrategies.put(ActionType.INVENTORY_DRAG, RollbackStrategy.INTERPOLATED);
        defaultStrategies.put(ActionType.COMBAT_HIT, RollbackStrategy.ANIMATED);
        defaultStrategies.put(ActionType.DOOR_INTERACT, RollbackStrategy.INSTANT);
        defaultStrategies.put(ActionType.BUTTON_INTERACT, RollbackStrategy.INSTANT);
        defaultStrategies.put(ActionType.LEVER_INTERACT, RollbackStrategy.ANIMATED);
    }

    // ======================================================================
    //  Core rollback
    // ======================================================================

    @Override
    public void rollback(ActionTransaction transaction) {
        // Resolves the strategy with resolveStrategy and delegates, so the full guard, retry and
        // cleanup path applies.
        RollbackStrategy strategy = resolveStrategy(transaction);
        rollback(transaction, strategy);
    }

    @Override
    public boolean canRollback(ActionTransaction tx) {
        // Runs the same checks as rollback's guards, in the same order. With no snapshot manager
        // it answers true; otherwise a snapshot must exist for the id.
        if (tx == null) return false;

        UUID id = tx.getId();

        if (rolledBackTransactions.contains(id)) return false;
        if (isStale(tx)) return false;
        if (rollingBack.containsKey(id)) return false;

        if (snapshotManager == null) return true;

        return snapshotManager.getSnapshot(id) != null;
    }

    /**
     * ROLLED_BACK and DESTROYED transactions are treated as stale and never rolled back again.
     */
    private boolean isStale(ActionTransaction tx) {
        TransactionState state = tx.getState();
        return state == TransactionState.ROLLED_BACK
                || state == TransactionState.DESTROYED;
    }

    @Override
    public void rollback(ActionTransaction transaction, RollbackStrategy strategy) {
        UUID id = transaction.getId();

        if (rolledBackTransactions.contains(id)) {
            diagnosticsService.log("ROLLBACK", "WARN",
                    "Double rollback prevented for " + id);
            return;
        }

        if (isStale(transaction)) {
            diagnosticsService.log("ROLLBACK", "WARN",
                    "Stale transaction ignored for " + id);
            return;
        }

        // The marker is set before the snapshot lookup, so isRollingBack() and canRollback()
        // reflect the whole attempt. It is claimed atomically, so a rollback of the same id running
        // at once stops here. The finally block clears it on every later exit, including the early
        // return.
        if (rollingBack.putIfAbsent(id, Boolean.TRUE) != null) {
            diagnosticsService.log("ROLLBACK", "WARN",
                    "Double rollback prevented for " + id);
            return;
        }
        // Taken after the marker is claimed; the duration is recorded only on the first-try
        // success path below.
        long start = System.nanoTime();

        try {
            Object snapshot = snapshotManager != null
                    ? snapshotManager.getSnapshot(id) : null;

            // Force cleanup adds the id to rolledBackTransactions, so a transaction without a
            // snapshot is refused on any later call.
            if (snapshot == null) {
                diagnosticsService.log("ROLLBACK", "ERROR",
                        "No snapshot found for transaction " + id);
                performForceCleanup(transaction);
                return;
            }

            // Runs before stateRegistry.rollback(id), so state keyed to earlier action types is
            // restored before this transaction's own state.
            applyRollbackOrder(transaction, snapshot, strategy);

            stateRegistry.rollback(id);
            // Only ActionTransactionImpl gets its state moved to ROLLED_BACK; other
            // implementations keep their state unchanged here.
            if (transaction instanceof ActionTransactionImpl impl) {
                impl.transition(TransactionState.ROLLED_BACK);
            }

            // Each strategy releases the snapshot once it is done with it: the instant one after
            // rendering, an animated one when onTick ends the animation.
            rolledBackTransactions.add(id);

            eventBus.publish(new RollbackCompletedEvent(transaction));
            if (performanceMonitor != null) {
                performanceMonitor.recordRollbackDuration(System.nanoTime() - start);
            }

        } catch (Exception e) {
            // Runs while the marker is still held, because finally runs afterwards, so no other
            // rollback of this id can start during the retry.
            handleRollbackFailure(transaction, strategy, e);
        } finally {
            // performForceCleanup also removes the marker; removing an absent key is a no-op, so
            // the double removal is harmless.
            rollingBack.remove(id);
        }
    }

    /**
     * Restore based on action dependency ordering.
     * Rolls back the action types listed before this one in ROLLBACK_ORDER first.
     */
    private void applyRollbackOrder(ActionTransaction transaction, Object snapshot,
                                    RollbackStrategy strategy) {
        ActionType type = transaction.getActionType();
        // indexOf gives -1 for a type not in the list and 0 for DOOR_INTERACT; both skip the loop.
        // Example: LEVER_INTERACT has index 2, so BUTTON_INTERACT (1) and then DOOR_INTERACT (0)
        // are rolled back, each under the name-based UUID of its type name.
        int orderIndex = ROLLBACK_ORDER.indexOf(type);

        if (orderIndex > 0) {
            for (int i = orderIndex - 1; i >= 0; i--) {
                ActionType earlier = ROLLBACK_ORDER.get(i);
                stateRegistry.rollback(
                        UUID.nameUUIDFromBytes(earlier.name().getBytes()));
            }
        }

        applyStrategy(transaction, snapshot, strategy);
    }

    // ======================================================================
    //  Failure / retry handling
    // ======================================================================

    private void handleRollbackFailure(ActionTransaction transaction,
                                       RollbackStrategy strategy,
                                       Exception firstError) {
        UUID id = transaction.getId();
        diagnosticsService.log("ROLLBACK", "ERROR",
                "Rollback failed for " + id + ": " + firstError.getMessage());

        // merge stores 1 for a new id and adds 1 otherwise. Because the entry is removed on both
        // exits, each failed rollback call starts counting from 1 and gets its retry.
        int attempts = retryAttempts.merge(id, 1, Integer::sum);

        if (attempts <= 1) {
            try {
                Object snapshot = snapshotManager != null
                        ? snapshotManager.getSnapshot(id) : null;
                // If the snapshot is gone, for example already released by restoreInstant before
                // the failure, no retry is made and control falls through to force cleanup.
                if (snapshot != null) {
                    // The retry applies only the strategy and skips the earlier-type ordering, and
                    // its duration is not recorded.
                    applyStrategy(transaction, snapshot, strategy);
                    stateRegistry.rollback(id);
                    if (transaction instanceof ActionTransactionImpl impl) {
                        impl.transition(TransactionState.ROLLED_BACK);
                    }
                    rolledBackTransactions.add(id);
                    eventBus.publish(new RollbackCompletedEvent(transaction));
                    retryAttempts.remove(id);
                    return;
                }
            } catch (Exception e) {
                diagnosticsService.log("ROLLBACK", "ERROR",
                        "Retry also failed for " + id + ": " + e.getMessage());
            }
        }

        retryAttempts.remove(id);
        performForceCleanup(transaction);
        diagnosticsService.log("ROLLBACK", "INFO",
                "Debug subsystem notified for " + id);
    }

    /**
     * Cleanup order: clear the override and marker, release the snapshot, drop registry state,
     * then attempt the state change. The id is marked as done and any queued animations are
     * removed, so onTick stops rendering them.
     */
    private void performForceCleanup(ActionTransaction transaction) {
        UUID id = transaction.getId();
        strategyMap.remove(id);
        rollingBack.remove(id);

        if (snapshotManager != null) {
            snapshotManager.releaseSnapshot(id);
        }

        stateRegistry.remove(id);

        if (transaction instanceof ActionTransactionImpl impl) {
            try {
                impl.transition(TransactionState.ROLLED_BACK);
            } catch (IllegalStateException e) {
                // Transition not allowed from the current state
            }
        }

        rolledBackTransactions.add(id);
        activeAnimations.removeIf(a -> a.transactionId.equals(id));
        diagnosticsService.log("ROLLBACK", "WARN", "Force cleanup completed for " + id);
    }

    // ======================================================================
    //  Strategy application
    // ======================================================================

    private void applyStrategy(ActionTransaction transaction, Object snapshot,
                               RollbackStrategy strategy) {
        // Switching on a null strategy throws NullPointerException. Inside rollback's try block,
        // that exception goes to handleRollbackFailure.
        switch (strategy) {
            case INSTANT -> restoreInstant(transaction, snapshot);
            case ANIMATED -> restoreAnimated(transaction, snapshot);
            case FADE_OUT -> restoreFadeOut(transaction, snapshot);
            case INTERPOLATED -> restoreInterpolated(transaction, snapshot);
            case CUSTOM -> restoreCustom(transaction, snapshot);
        }
    }

    // ======================================================================
    //  Batch rollback with dependency ordering
    // ======================================================================

    @Override
    public void rollbackAll(Collection<ActionTransaction> transactions) {
        // Sorts a copy, so the caller's collection is left unchanged. Types not in ROLLBACK_ORDER
        // get -1 and come first, and List.sort is stable, so transactions of one type keep their
        // input order.
        List<ActionTransaction> sorted = new ArrayList<>(transactions);
        sorted.sort((a, b) -> Integer.compare(
                ROLLBACK_ORDER.indexOf(a.getActionType()),
                ROLLBACK_ORDER.indexOf(b.getActionType())));

        for (ActionTransaction txn : sorted) {
            RollbackStrategy strategy = resolveStrategy(txn);
            // Each call runs its own guards, so ids already done or in progress are skipped with a
            // warning and the loop goes on.
            rollback(txn, strategy);
        }
    }

    // ======================================================================
    //  Strategy configuration
    // ======================================================================

    @Override
    public void setDefaultStrategy(RollbackStrategy strategy) {
        // Used only as the last fallback in resolveStrategy.
        this.globalDefault = strategy;
    }

    @Override
    public void setStrategy(ActionType type, RollbackStrategy strategy) {
        // A null strategy removes the entry, so that type then resolves to the transaction's own
        // strategy or the global default.
        if (strategy == null) {
            defaultStrategies.remove(type);
        } else {
            defaultStrategies.put(type, strategy);
        }
    }

    // ======================================================================
    //  State query
    // ======================================================================

    @Override
    public boolean isRollingBack(UUID transactionId) {
        // True only between the marker claim and the finally block of rollback. Animations queued
        // by that call keep running in onTick after this turns false.
        return rollingBack.containsKey(transactionId);
    }

    // ======================================================================
    //  Animated-rollback processing per tick
    // ======================================================================

    @Override
    public void onTick() {
        long now = System.nanoTime();

        activeAnimations.removeIf(anim -> {
            // Progress is elapsed time over duration, capped at 1. Example: an ANIMATED entry with
            // a 400,000,000 ns duration, 100 ms after it starts, renders at 0.25; from 400 ms on
            // it renders at 1.0 and is removed.
            float progress = Math.min(1.0f,
                    (float) ((now - anim.startTime) / (double) anim.duration));

            rendererBridge.renderRollbackAnimation(
                    anim.target, anim.strategy, progress);

            // The final frame at progress 1.0 is rendered before the snapshot is released and the
            // entry is dropped.
            if (progress >= 1.0f) {
                if (snapshotManager != null) {
                    snapshotManager.releaseSnapshot(anim.transactionId);
                }
                return true;
            }
            return false;
        });
    }

    // ======================================================================
    //  Cancel rollback
    // ======================================================================

    @Override
    public void cancelRollback(UUID transactionId) {
        // Does not add the id to rolledBackTransactions or change the transaction's state. It only
        // stops work in progress and releases the snapshot.
        rollingBack.remove(transactionId);
        activeAnimations.removeIf(a -> a.transactionId.equals(transactionId));

        if (snapshotManager != null) {
            snapshotManager.releaseSnapshot(transactionId);
        }
    }

    // ======================================================================
    //  Transaction-specific strategy
    // ======================================================================

    public void setTransactionStrategy(UUID transactionId, RollbackStrategy strategy) {
        // Overrides take priority over every other source in resolveStrategy; a null strategy
        // clears the override. Force cleanup also clears it.
        if (strategy == null) {
            strategyMap.remove(transactionId);
        } else {
            strategyMap.put(transactionId, strategy);
        }
    }

    // ======================================================================
    //  Strategy resolution
    // ======================================================================

    public RollbackStrategy resolveStrategy(ActionTransaction transaction) {
        // Example: a COMBAT_HIT transaction with no override resolves to ANIMATED from the type
        // defaults, even if getRollbackStrategy returns INSTANT, because the type default is
        // checked first.
        UUID id = transaction.getId();

        // 1. Per-transaction custom override
        RollbackStrategy strategy = strategyMap.get(id);
        if (strategy != null) return strategy;

        // 2. Action-type default
        strategy = defaultStrategies.get(transaction.getActionType());
        if (strategy != null) return strategy;

        // 3. Transaction's own rollback strategy
        RollbackStrategy txnStrategy = transaction.getRollbackStrategy();
        if (txnStrategy != null) return txnStrategy;

        // 4. Global default
        return globalDefault;
    }

    // ======================================================================
    //  Accessors
    // ======================================================================

    public void setPerformanceMonitor(PerformanceMonitorImpl performanceMonitor) {
        // The field is volatile, so a monitor set here is seen by rollbacks on other threads;
        // passing null stops recording.
        this.performanceMonitor = performanceMonitor;
    }

    public CopyOnWriteArrayList<AnimatedRollback> getActiveAnimations() {
        // Returns the live list, not a copy, so changes made by a caller affect what onTick
        // renders.
        return activeAnimations;
    }

    // ======================================================================
    //  Strategy implementations
    // ======================================================================

    private void restoreInstant(ActionTransaction transaction, Object snapshot) {
        // Instant restore renders once at full progress and adds no animation entry; the snapshot
        // is released once rendered.
        if (rendererBridge.isEnabled()) {
            // The renderer is called only when it is enabled, but the snapshot is released in
            // either case.
            rendererBridge.renderRollbackAnimation(
                    snapshot, RollbackStrategy.INSTANT, 1.0f);
        }
        if (snapshotManager != null) {
            snapshotManager.releaseSnapshot(transaction.getId());
        }
    }

    private void restoreAnimated(ActionTransaction transaction, Object snapshot) {
        // Queued with the current time and a 400 ms duration. The snapshot stays held until onTick
        // reaches full progress.
        activeAnimations.add(new AnimatedRollback(
                transaction.getId(),
                snapshot,
                RollbackStrategy.ANIMATED,
                System.nanoTime(),
                400_000_000L
        ));
    }

    private void restoreFadeOut(ActionTransaction transaction, Object snapshot) {
        // Same as the animated case but tagged FADE_OUT, with a 600 ms duration.
        activeAnimations.add(new AnimatedRollback(
                transaction.getId(),
                snapshot,
                RollbackStrategy.FADE_OUT,
                System.nanoTime(),
                600_000_000L
        ));
    }

    private void restoreInterpolated(ActionTransaction transaction, Object snapshot) {
        // Tagged INTERPOLATED, with a 300 ms duration.
        activeAnimations.add(new AnimatedRollback(
                transaction.getId(),
                snapshot,
                RollbackStrategy.INTERPOLATED,
                System.nanoTime(),
                300_000_000L
        ));
    }

    private void restoreCustom(ActionTransaction transaction, Object snapshot) {
        // Tagged CUSTOM, with a 200 ms duration.
        activeAnimations.add(new AnimatedRollback(
                transaction.getId(),
                snapshot,
                RollbackStrategy.CUSTOM,
                System.nanoTime(),
                200_000_000L
        ));
    }

    // ======================================================================
    //  Inner event types
    // ======================================================================

    public static class RollbackCompletedEvent implements HeroEvent {
        /**
         * Published after a successful rollback or retry. The timestamp is wall-clock milliseconds
         * taken when the event is built.
         */
        private final ActionTransaction transaction;
        private final long timestamp;

        public RollbackCompletedEvent(ActionTransaction transaction) {
            this.transaction = transaction;
            this.timestamp = System.currentTimeMillis();
        }

        public ActionTransaction getTransaction() { return transaction; }

        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public HeroEvent.EventPhase getPhase() { return HeroEvent.EventPhase.POST; }
    }

    public static class TransactionRolledBackEvent implements HeroEvent {
        private final ActionTransaction transaction;
        private final long timestamp;

        public TransactionRolledBackEvent(ActionTransaction transaction) {
            this.transaction = transaction;
            this.timestamp = System.currentTimeMillis();
        }

        public ActionTransaction getTransaction() { return transaction; }

        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public HeroEvent.EventPhase getPhase() { return HeroEvent.EventPhase.POST; }
    }
}
