/*
 * Handles block placement and removal for the dispatcher. handle() builds a transaction, stores a
 * snapshot and a BlockRegistration under its id, and publishes a BlockRegisteredEvent. confirm()
 * and rollback() settle the state registry entry and drop both stored values. The transactions it
 * creates read the two maps on every getter call, so their previous and optimistic state follow
 * those maps and become null once the id is removed.
 */
package com.pridanix.core.registration;

import com.pridanix.api.events.EventBus;
import com.pridanix.api.events.HeroEvent;
import com.pridanix.api.registration.ActionHandler;
import com.pridanix.api.registration.ActionRequest;
import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.RollbackStrategy;
import com.pridanix.api.registration.StateRegistry;
import com.pridanix.api.registration.TransactionState;
import com.pridanix.core.transaction.TimeoutManagerImpl;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BlockRegistrationSystem — registers block placement/removal actions.
 *
 * <p>Keeps a snapshot and a BlockRegistration record per transaction id,
 * dropping both on confirm or rollback.
 */
public class BlockRegistrationSystem implements ActionHandler
{

    /**
     * Used only to confirm or roll back entries; the optimistic state itself is entered by the
     * dispatcher.
     */
    private final StateRegistry stateRegistry;
    private final EventBus eventBus;
    /**
     * Both maps are keyed by transaction id; entries are added in handle() and removed in
     * confirm() and rollback().
     */
    private final Map<UUID, BlockRegistration> registrations = new ConcurrentHashMap<>();
    private final Map<UUID, Object> snapshots = new ConcurrentHashMap<>();

    public BlockRegistrationSystem(StateRegistry stateRegistry, EventBus eventBus)
    {
        this.stateRegistry = stateRegistry;
        this.eventBus = eventBus;
    }

    /**
     * The engine keys handlers by this value; the dispatcher routes BLOCK_REMOVAL here as well,
     * since canHandle() accepts it.
     */
    @Override
    public ActionType getActionType()
    {
        return ActionType.BLOCK_PLACEMENT;
    }

    /**
     * Reads only the type, so it works with the dispatcher's probe requests, which have a null
     * context.
     */
    @Override
    public boolean canHandle(ActionRequest request)
    {
        ActionType type = request.getActionType();
        return type == ActionType.BLOCK_PLACEMENT || type == ActionType.BLOCK_REMOVAL;
    }

    /**
     * The request must carry a non-null context, or captureSnapshot() throws NullPointerException.
     * The transaction is created first because its id keys both maps. Both maps are filled before
     * the event sees the transaction, because its getters read those maps live. The dispatcher
     * enters the registration into the state registry.
     */
    @Override
    public ActionTransaction handle(ActionRequest request)
    {
        ActionTransaction tx = createTransaction(request);

        Object snapshot = captureSnapshot(request);
        snapshots.put(tx.getId(), snapshot);

        BlockRegistration registration = createBlockRegistration(request, snapshot);
        registrations.put(tx.getId(), registration);

        eventBus.publish(new BlockRegisteredEvent(tx, registration));

        return tx;
    }

    /**
     * The registry is confirmed before the local entries are removed. Afterwards the transaction's
     * getters for previous and optimistic state return null.
     */
    @Override
    public void confirm(ActionTransaction transaction)
    {
        stateRegistry.confirm(transaction.getId());
        registrations.remove(transaction.getId());
        snapshots.remove(transaction.getId());
    }

    /**
     * Also works for an id with no stored entries, such as one already confirmed: the restore
     * steps are skipped, but stateRegistry.rollback() is still called. The registration is
     * restored before the snapshot, and the maps are cleared last so both restore steps can still
     * read them.
     */
    @Override
    public void rollback(ActionTransaction transaction, RollbackStrategy strategy)
    {
        BlockRegistration registration = registrations.get(transaction.getId());
        if (registration != null)
        {
            restoreBlock(registration, strategy);
        }
        Object snapshot = snapshots.get(transaction.getId());
        if (snapshot != null)
        {
            restoreWithAnimation(snapshot, strategy);
        }
        stateRegistry.rollback(transaction.getId());
        registrations.remove(transaction.getId());
        snapshots.remove(transaction.getId());
    }

    // ---- Snapshot capture ----

    private Object captureSnapshot(ActionRequest request)
    {
        // The snapshot is the context's target position, so a BlockRegistration's previous field
        // holds the same object as its pos field.
        return request.getContext().getTargetPosition();
    }

    /**
     * The registered field is left null; pos and face come from the request context.
     */
    private BlockRegistration createBlockRegistration(ActionRequest request, Object snapshot)
    {
        Object pos = request.getContext().getTargetPosition();
        Object face = request.getContext().getFacing();
        return new BlockRegistration(pos, snapshot, null, face);
    }

    // ---- Block restoration ----

    private void restoreBlock(BlockRegistration registration, RollbackStrategy strategy)
    {
    }

    private void restoreWithAnimation(Object snapshot, RollbackStrategy strategy)
    {
    }

    // ---- Private helpers ----

    private ActionTransaction createTransaction(ActionRequest request)
    {
        // Several getters read the request or the maps on each call instead of copying values:
        // getWorldId() returns the context's dimension, and the two state getters follow the maps.
        // getState() always reports CREATED, whatever the transaction manager has recorded since.
        // getRollbackStrategy() gives ANIMATED, which the dispatcher passes back into rollback().
        return new ActionTransaction()
        {
            private final UUID id = UUID.randomUUID();
            private final ActionType type = request.getActionType();
            private final long creationTimeNanos = System.nanoTime();

            @Override public UUID getId() { return id; }
            @Override public ActionType getActionType() { return type; }
            @Override public long getCreationTick() { return 0; }
            @Override public long getCreationTimeNanos() { return creationTimeNanos; }
            @Override public TransactionState getState() { return TransactionState.CREATED; }
            @Override public String getWorldId() { return request.getContext().getDimension(); }
            @Override public String getPlayerId() { return ""; }
            @Override public Object getContextSnapshot() { return request.getContext(); }
            @Override public Object getPreviousStateSnapshot() { return snapshots.get(id); }
            @Override public Object getOptimisticStateReference() { return registrations.get(id); }
            @Override public int getTimeoutTicks() { return TimeoutManagerImpl.DEFAULT_TIMEOUT_TICKS; }
            @Override public int getPriority() { return 0; }
            @Override public int getFlags() { return 0; }
            @Override public RollbackStrategy getRollbackStrategy() { return RollbackStrategy.ANIMATED; }
            @Override public String getDiagnosticsTag() { return "block_registration"; }
            @Override public long getSequenceNumber() { return 0; }
            @Override public Object getOriginatingPacket() { return null; }
        };
    }

    private void publishEvent(ActionRequest request)
    {
        eventBus.publish(new HeroEvent()
        {
            @Override public long getTimestamp() { return System.currentTimeMillis(); }
            @Override public boolean isCancelable() { return false; }
            @Override public EventPhase getPhase() { return EventPhase.PRE; }
        });
    }

    // ---- Inner event type ----

    public static final class BlockRegisteredEvent implements HeroEvent
    {
        /**
         * Published from handle() after both maps are filled. It holds the same BlockRegistration
         * object stored in the map and keeps a timestamp taken at construction.
         */
        private final ActionTransaction transaction;
        private final BlockRegistration registration;
        private final long timestamp;

        public BlockRegisteredEvent(ActionTransaction transaction, BlockRegistration registration)
        {
            this.transaction = transaction;
            this.registration = registration;
            this.timestamp = System.currentTimeMillis();
        }

        public ActionTransaction getTransaction() { return transaction; }
        public BlockRegistration getRegistration() { return registration; }

        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        /**
         * POST phase and not cancelable; handle() returns the transaction whatever listeners do.
         */
        @Override public HeroEvent.EventPhase getPhase()
        {
            return HeroEvent.EventPhase.POST;
        }
    }
}
