/*
 * Coordinates the registration systems under one lifecycle. initialize builds the block, inventory
 * and entity systems and files them both in the handler map and with the dispatcher. shutdown
 * stops the engine, clears the shared managers and publishes a shutdown event. A request goes
 * through the dispatcher, which queues it; on success a snapshot is taken and a timeout scheduled.
 * confirm and rollback move the transaction's state, settle the state registry and cancel its
 * timeout. onTick advances the timeout manager, then rolls back each finished queued transaction
 * that is not confirmed. A read-write lock lets dispatches and queries overlap, while transaction
 * changes and lifecycle calls take the write lock.
 */
package com.pridanix.core.registration;

import com.pridanix.api.events.EventBus;
import com.pridanix.api.events.HeroEvent;
import com.pridanix.api.registration.ActionHandler;
import com.pridanix.api.registration.ActionRequest;
import com.pridanix.api.registration.ActionResult;
import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.RegistrationEngine;
import com.pridanix.api.registration.RegistrationResult;
import com.pridanix.api.registration.SnapshotManager;
import com.pridanix.api.registration.StateRegistry;
import com.pridanix.api.registration.TimeoutManager;
import com.pridanix.api.registration.TransactionManager;
import com.pridanix.api.registration.TransactionQueueManager;
import com.pridanix.api.registration.TransactionState;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Concrete implementation of RegistrationEngine.
 * Thread-safe central orchestrator with explicit lifecycle.
 */
public class RegistrationEngineImpl implements RegistrationEngine {

    private final TransactionManager transactionManager;
    private final TransactionQueueManager queueManager;
    private final StateRegistry stateRegistry;
    private final EventBus eventBus;
    private final TimeoutManager timeoutManager;
    /**
     * Null when built with the five-argument constructor; each use below checks for null first.
     */
    private final SnapshotManager snapshotManager;
    /**
     * Built in the constructor over the same transaction, queue, state and event instances the
     * engine holds; it receives no timeout or snapshot manager.
     */
    private final ActionDispatcherImpl dispatcher;

    /**
     * Keyed by each system's getActionType; a later put with the same type replaces the earlier
     * handler. A type no system reports, such as INVENTORY_DRAG, has no entry here, so
     * register(ActionTransaction) and canRegister reject it; requests are routed by the
     * dispatcher, which keys each system by every type it accepts.
     */
    private final Map<ActionType, ActionHandler> handlers = new ConcurrentHashMap<>();

    /**
     * The registration systems by the diagnostics tag their transactions carry, the name they are
     * disabled by. A disabled system stays out of the handlers, also after a later initialize.
     */
    private final Map<String, ActionHandler> modules = new ConcurrentHashMap<>();
    private final Set<String> disabledModules = ConcurrentHashMap.newKeySet();

    /**
     * The read lock covers a request dispatch, canRegister, isRunning and onTick's timeout step.
     * The write lock covers lifecycle calls, transaction registration, cancel, confirm, rollback
     * and disableModule.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Written only under the write lock and read here only under a lock.
     */
    private volatile boolean running;

    public RegistrationEngineImpl(
            TransactionManager transactionManager,
            TransactionQueueManager queueManager,
            StateRegistry stateRegistry,
            EventBus eventBus,
            TimeoutManager timeoutManager,
            SnapshotManager snapshotManager) {
        this.transactionManager = transactionManager;
        this.queueManager = queueManager;
        this.stateRegistry = stateRegistry;
        this.eventBus = eventBus;
        this.timeoutManager = timeoutManager;
        this.snapshotManager = snapshotManager;
        this.dispatcher = new ActionDispatcherImpl(transactionManager, queueManager, stateRegistry, eventBus);
    }

    // Constructor without a snapshot manager
    public RegistrationEngineImpl(
            TransactionManager transactionManager,
            TransactionQueueManager queueManager,
            StateRegistry stateRegistry,
            EventBus eventBus,
            TimeoutManager timeoutManager) {
        // With no snapshot manager, a registration or dispatch skips the snapshot step.
        this(transactionManager, queueManager, stateRegistry, eventBus, timeoutManager, null);
    }

    @Override
    public void initialize() {
        lock.writeLock().lock();
        try {
            // Each call builds new system instances, which replace the earlier ones in handlers
            // and modules under the same keys.
            registerHandlers();
            this.running = true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void shutdown() {
        lock.writeLock().lock();
        try {
            // Cleared first, so a request dispatch, canRegister or onTick that takes the lock
            // after shutdown does no work.
            this.running = false;
            dispatcher.cleanup();
            stateRegistry.cleanup(100);
            queueManager.clear();
            timeoutManager.clear();
            // Published while the write lock is held. The lock is reentrant, so a listener on this
            // thread may call back into the engine, while other threads wait until shutdown
            // returns.
            eventBus.publish(new EngineShutdownEvent());
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void register(ActionRequest request) {
        lock.readLock().lock();
        try {
            if (!running)
                return;

            // Runs under the read lock, so several dispatches may proceed at once. The dispatcher
            // queues the transaction; a failed result or a null transaction gets no snapshot and
            // no timeout.
            ActionResult result = dispatcher.dispatch(request);
            if (result.isSuccess()) {
                ActionTransaction transaction = result.getTransaction();
                if (transaction != null) {
                    // The snapshot a rollback restores from, as register(ActionTransaction) takes.
                    if (snapshotManager != null) {
                        snapshotManager.createSnapshot(transaction.getId(), transaction.getPreviousStateSnapshot(), transaction.getContextSnapshot());
                    }
                    // Scheduled last and only for a successful dispatch that carries a
                    // transaction; confirm and rollback cancel it by id.
                    timeoutManager.schedule(transaction);
                }
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public RegistrationResult register(ActionTransaction tx) {
        lock.writeLock().lock();
        try {
            if (!running) {
                return new RegistrationResult(false, "Engine not running", null);
            }

            ActionHandler handler = handlers.get(tx.getActionType());
            if (handler == null) {
                return new RegistrationResult(false, "No handler for action type: " + tx.getActionType(), null);
            }

            // Create snapshot before registration (snapshotManager may be null)
            if (snapshotManager != null) {
                snapshotManager.createSnapshot(tx.getId(), tx.getPreviousStateSnapshot(), tx.getContextSnapshot());
            }

            // Transition to REGISTERED state
            transactionManager.transition(tx.getId(), TransactionState.REGISTERED);

            // Emit registration event
            eventBus.publish(new RegistrationCompletedEvent(tx));

            // The result carries the transaction's optimistic state reference, for an inventory
            // click the list of slot deltas.
            return new RegistrationResult(true, "Registered successfully", tx.getOptimisticStateReference());
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void cancel(ActionTransaction tx) {
        // Runs whether or not the engine is running. The snapshot is released before the state
        // moves to ROLLED_BACK.
        lock.writeLock().lock();
        try {
            // Release snapshot on cancel
            if (snapshotManager != null) {
                snapshotManager.releaseSnapshot(tx.getId());
            }
            transactionManager.transition(tx.getId(), TransactionState.ROLLED_BACK);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public boolean canRegister(ActionTransaction tx) {
        lock.readLock().lock();
        try {
            if (!running)
                return false;
            // Checked after running, so a stopped engine answers false even for a null
            // transaction.
            if (tx == null)
                return false;

            ActionHandler handler = handlers.get(tx.getActionType());
            return handler != null;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void confirm(UUID transactionId) {
        lock.writeLock().lock();
        try {
            // An id the transaction manager does not return leaves the state registry and timeouts
            // untouched.
            ActionTransaction transaction = transactionManager.get(transactionId);
            if (transaction != null) {
                transactionManager.transition(transactionId, TransactionState.CONFIRMED);
                stateRegistry.confirm(transactionId);
                timeoutManager.cancel(transactionId);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void rollback(UUID transactionId) {
        lock.writeLock().lock();
        try {
            ActionTransaction transaction = transactionManager.get(transactionId);
            if (transaction != null) {
                // Same order as confirm: the state change first, then the state registry, then
                // cancelling the timeout.
                transactionManager.transition(transactionId, TransactionState.ROLLED_BACK);
                stateRegistry.rollback(transactionId);
                timeoutManager.cancel(transactionId);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void onTick() {
        lock.readLock().lock();
        try {
            // This return leaves the method once finally has unlocked, so the expired-transaction
            // pass below is skipped too.
            if (!running)
                return;

            timeoutManager.onTick();
        } finally {
            lock.readLock().unlock();
        }
        // rollback() takes the write lock, which cannot be acquired while holding the read lock
        processExpiredTransactions();
    }

    @Override
    public boolean isRunning() {
        lock.readLock().lock();
        try {
            return running;
        } finally {
            lock.readLock().unlock();
        }
    }

    private void registerHandlers() {
        // Fresh instances on each call; the block system shares the engine's state registry and
        // event bus.
        BlockRegistrationSystem blockSystem = new BlockRegistrationSystem(stateRegistry, eventBus);
        InventoryRegistrationSystem inventorySystem = new InventoryRegistrationSystem();
        EntityRegistrationSystem entitySystem = new EntityRegistrationSystem();

        handlers.put(blockSystem.getActionType(), blockSystem);
        handlers.put(inventorySystem.getActionType(), inventorySystem);
        handlers.put(entitySystem.getActionType(), entitySystem);

        // The dispatcher receives the same instances that removeModule later matches by identity.
        dispatcher.registerHandler(blockSystem);
        dispatcher.registerHandler(inventorySystem);
        dispatcher.registerHandler(entitySystem);

        modules.put("block_registration", blockSystem);
        modules.put("inventory_registration", inventorySystem);
        modules.put("entity_registration", entitySystem);
        // Reapplies earlier disableModule calls, so a disabled system is dropped right after being
        // added.
        disabledModules.forEach(this::removeModule);
    }

    public Set<String> getModules() {
        // An immutable copy. Disabled names still appear, because removeModule leaves the modules
        // entry in place.
        return Set.copyOf(modules.keySet());
    }

    /**
     * Actions the named system handles are no longer registered; the dispatcher refuses them as
     * having no handler.
     */
    public void disableModule(String module) {
        lock.writeLock().lock();
        try {
            // Recorded even before initialize, when modules is still empty, so registerHandlers
            // applies it later.
            disabledModules.add(module);
            removeModule(module);
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void removeModule(String module) {
        ActionHandler system = modules.get(module);
        if (system != null) {
            // Matches by identity and removes every key mapped to this system, so more than one
            // key goes if the system was filed under several types.
            handlers.values().removeIf(handler -> handler == system);
            dispatcher.unregisterHandler(system);
        }
    }

    private void processExpiredTransactions() {
        for (ActionTransaction expired : queueManager.getExpired()) {
            // The queue hands back every finished transaction; confirmed ones only leave it. Each
            // rollback takes the write lock on its own. Ids that transactionManager no longer
            // knows are ignored there.
            if (expired.getState() != TransactionState.CONFIRMED) {
                rollback(expired.getId());
            }
        }
    }

    /**
     * The live dispatcher; calls made through it directly do not take the engine lock.
     */
    public ActionDispatcherImpl getDispatcher() {
        return dispatcher;
    }

    // Events
    public static final class RegistrationCompletedEvent implements HeroEvent {
        private final ActionTransaction transaction;
        private final long timestamp;

        public RegistrationCompletedEvent(ActionTransaction transaction) {
            this.transaction = transaction;
            // Wall-clock milliseconds at construction, taken inside register under the write lock.
            this.timestamp = System.currentTimeMillis();
        }

        public ActionTransaction getTransaction() {
            return transaction;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public boolean isCancelable() {
            return false;
        }

        @Override
        public EventPhase getPhase() {
            return EventPhase.POST;
        }
    }

    public static final class EngineShutdownEvent implements HeroEvent {
        /**
         * Set when shutdown builds the event, while the write lock is held.
         */
        private final long timestamp = System.currentTimeMillis();

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public boolean isCancelable() {
            return false;
        }

        @Override
        public EventPhase getPhase() {
            return EventPhase.POST;
        }
    }
}
