/*
 * Keeps one ActionTransactionImpl per transaction id, and that stored object is the one whose
 * state changes. create builds a new transaction, moves it to QUEUED, stores it and publishes a
 * created event. register stores a caller's transaction after moving it to REGISTERED. transition
 * forwards to the stored transaction and publishes a state-change event only when the move is
 * accepted. Queries scan every stored transaction on each call. create and the copy path in
 * register draw sequence numbers from one shared counter, so the numbers rise across both.
 */
package com.pridanix.core.transaction;

import com.pridanix.api.events.EventBus;
import com.pridanix.api.events.HeroEvent;
import com.pridanix.api.registration.ActionManager;
import com.pridanix.api.registration.ActionRequest;
import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.RollbackStrategy;
import com.pridanix.api.registration.TransactionManager;
import com.pridanix.api.registration.TransactionState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Manages all active action transactions.
 * 
 * <p>TransactionManager maintains a registry of all pending transactions and provides
 * querying capabilities for transaction state. It holds a reference to an ActionManager
 * and uses the EventBus for notification of state changes.</p>
 * 
 * <p>This implementation fires TransactionCreatedEvent when transactions are created
 * and TransactionStateChangedEvent when state transitions occur.</p>
 * 
 * <p>Transactions are stored in a ConcurrentHashMap.</p>
 */
public class TransactionManagerImpl implements TransactionManager {

    private final ConcurrentHashMap<UUID, ActionTransactionImpl> transactions = new ConcurrentHashMap<>();
    private final EventBus eventBus;
    private final AtomicLong sequenceGenerator = new AtomicLong(0);
    private ActionManager actionManager;

    public TransactionManagerImpl(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public ActionTransaction create(ActionRequest request) {
        UUID id = UUID.randomUUID();
        // incrementAndGet makes the first sequence number 1; clear does not reset this counter, so
        // numbers keep rising afterwards.
        long seq = sequenceGenerator.incrementAndGet();

        // Fixed defaults: 20 timeout ticks, INSTANT rollback, creation tick 0, and "default" or
        // "unknown" when the request has no world or player. creationTimeNanos comes from
        // System.nanoTime, so it can only be compared with other nanoTime readings.
        ActionTransactionImpl txn = new ActionTransactionImpl.Builder()
            .id(id)
            .actionType(request.getActionType())
            .creationTick(0L)
            .creationTimeNanos(System.nanoTime())
            .worldId(request.getWorld() != null ? request.getWorld().toString() : "default")
            .playerId(request.getPlayer() != null ? request.getPlayer().toString() : "unknown")
            .contextSnapshot(request.getContext())
            .previousStateSnapshot(null)
            .optimisticStateReference(null)
            .timeoutTicks(20)
            .priority(0)
            .flags(0)
            .rollbackStrategy(RollbackStrategy.INSTANT)
            .diagnosticsTag("")
            .sequenceNumber(seq)
            .build();

        // Move the new transaction to QUEUED
        txn.transition(TransactionState.QUEUED);

        // Stored only after the QUEUED move, so lookups never see the builder's initial state. If
        // that move throws, nothing is stored or published. Reaching QUEUED publishes no
        // state-change event; listeners get only the created event.
        transactions.put(id, txn);

        eventBus.publish(new TransactionCreatedEvent(txn));

        return txn;
    }

    @Override
    public void register(ActionTransaction transaction) {
        // Another implementation, such as a handler's own transaction, is copied into a QUEUED
        // ActionTransactionImpl under the same id. The stored transaction is the one whose state
        // this manager moves, so callers go on with get(id).
        ActionTransactionImpl txn = transaction instanceof ActionTransactionImpl impl ? impl : queuedCopyOf(transaction);
        // A rejected move to REGISTERED throws IllegalStateException out of register, and nothing
        // is stored or published. put replaces any transaction already held under the same id.
        txn.transition(TransactionState.REGISTERED);
        transactions.put(txn.getId(), txn);
        
        // The event names QUEUED as the old state no matter which state the transaction held
        // before this call.
        eventBus.publish(new TransactionStateChangedEvent(txn, TransactionState.QUEUED, TransactionState.REGISTERED));
    }

    /**
     * Copies every field except the sequence number, which takes the next value from the shared
     * counter. State is not copied. The copy starts from the builder's initial state and is moved
     * to QUEUED, so a transaction passed in at any state begins again at QUEUED.
     */
    private ActionTransactionImpl queuedCopyOf(ActionTransaction transaction) {
        ActionTransactionImpl txn = new ActionTransactionImpl.Builder()
            .id(transaction.getId())
            .actionType(transaction.getActionType())
            .creationTick(transaction.getCreationTick())
            .creationTimeNanos(transaction.getCreationTimeNanos())
            .worldId(transaction.getWorldId())
            .playerId(transaction.getPlayerId())
            .contextSnapshot(transaction.getContextSnapshot())
            .previousStateSnapshot(transaction.getPreviousStateSnapshot())
            .optimisticStateReference(transaction.getOptimisticStateReference())
            .timeoutTicks(transaction.getTimeoutTicks())
            .priority(transaction.getPriority())
            .flags(transaction.getFlags())
            .rollbackStrategy(transaction.getRollbackStrategy())
            .diagnosticsTag(transaction.getDiagnosticsTag())
            .sequenceNumber(sequenceGenerator.incrementAndGet())
            .originatingPacket(transaction.getOriginatingPacket())
            .build();
        txn.transition(TransactionState.QUEUED);
        return txn;
    }

    @Override
    public boolean transition(UUID transactionId, TransactionState newState) {
        ActionTransactionImpl txn = transactions.get(transactionId);
        if (txn == null) {
            return false;
        }

        // The old state is read before the move so the event can carry both states. For example, a
        // move from REGISTERED to WAITING_FOR_SERVER publishes the pair (REGISTERED,
        // WAITING_FOR_SERVER). An unknown id or a rejected move returns false and publishes
        // nothing.
        TransactionState oldState = txn.getState();
        try {
            txn.transition(newState);
            eventBus.publish(new TransactionStateChangedEvent(txn, oldState, newState));
            return true;
        } catch (IllegalStateException e) {
            // Invalid transition - don't fire event
            return false;
        }
    }

    @Override
    public ActionTransaction get(UUID transactionId) {
        return transactions.get(transactionId);
    }

    @Override
    public Collection<ActionTransaction> getAllInState(TransactionState state) {
        List<ActionTransaction> result = new ArrayList<>();
        // Iterating a ConcurrentHashMap takes no lock, so transactions added or moved during the
        // scan may or may not appear. The result is a new list wrapped as read-only, so it does
        // not change as states change later.
        for (ActionTransactionImpl txn : transactions.values()) {
            if (txn.getState() == state) {
                result.add(txn);
            }
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public int getCount(TransactionState state) {
        // A full scan on each call costs time proportional to the number of stored transactions.
        int count = 0;
        for (ActionTransactionImpl txn : transactions.values()) {
            if (txn.getState() == state) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getPendingCount() {
        // Only WAITING_FOR_SERVER counts as pending; QUEUED and REGISTERED transactions are not
        // included.
        return getCount(TransactionState.WAITING_FOR_SERVER);
    }

    @Override
    public void remove(UUID transactionId) {
        // The transaction is taken out of the map first, so get stops finding it even before it is
        // rolled back. Any state other than CONFIRMED, ROLLED_BACK or DESTROYED is forced to
        // ROLLED_BACK. A rejected move is ignored, and no event is published either way.
        ActionTransactionImpl txn = transactions.remove(transactionId);
        if (txn != null && 
            txn.getState() != TransactionState.CONFIRMED && 
            txn.getState() != TransactionState.ROLLED_BACK &&
            txn.getState() != TransactionState.DESTROYED) {
            // Force transition to ROLLED_BACK
            try {
                txn.transition(TransactionState.ROLLED_BACK);
            } catch (IllegalStateException e) {
                // Ignore if transition fails
            }
        }
    }

    @Override
    public void clear() {
        // Drops every transaction without moving its state or publishing events, so callers still
        // holding a reference see its last state unchanged.
        transactions.clear();
    }

    @Override
    public void setActionManager(ActionManager actionManager) {
        // Not checked for null. getActionManager returns whatever was set last.
        this.actionManager = actionManager;
    }

    /**
     * Gets the current ActionManager.
     * 
     * @return the ActionManager, or null if not set
     */
    public ActionManager getActionManager() {
        return actionManager;
    }

    /**
     * Gets the total number of tracked transactions.
     * 
     * @return transaction count
     */
    public int size() {
        return transactions.size();
    }

    /**
     * Event fired when a new transaction is created.
     */
    public static class TransactionCreatedEvent implements HeroEvent {
        private final ActionTransaction transaction;
        private final long timestamp;

        public TransactionCreatedEvent(ActionTransaction transaction) {
            this.transaction = transaction;
            // Wall-clock milliseconds taken when the event is built, unlike the transaction's
            // nanoTime-based creation time.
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
            // Reports POST and not cancelable, because the transaction is already stored when this
            // event is published.
            return EventPhase.POST;
        }
    }

    /**
     * Event fired when a transaction's state changes.
     */
    public static class TransactionStateChangedEvent implements HeroEvent {
        private final ActionTransaction transaction;
        private final TransactionState oldState;
        private final TransactionState newState;
        private final long timestamp;

        public TransactionStateChangedEvent(
                ActionTransaction transaction, 
                TransactionState oldState, 
                TransactionState newState) {
            this.transaction = transaction;
            this.oldState = oldState;
            this.newState = newState;
            // Wall-clock milliseconds taken after the transition has already been applied.
            this.timestamp = System.currentTimeMillis();
        }

        public ActionTransaction getTransaction() {
            return transaction;
        }

        public TransactionState getOldState() {
            return oldState;
        }

        public TransactionState getNewState() {
            return newState;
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
}
