/*
 * Handles lever, button and door interactions as transactions. handle takes a snapshot from a pool
 * and stores in it the target position. It derives a registration from that snapshot, renders it,
 * registers it with the shared state registry under a random id, and publishes an event. Snapshots
 * and registrations live in two maps keyed by that id. confirm or rollback removes both, returns
 * the snapshot to the pool, and forwards the outcome to the state registry. The component-name
 * checks match lowercase substrings and are separate from canHandle, which looks only at the
 * action type.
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
import com.pridanix.core.pool.SimpleObjectPool;
import com.pridanix.core.transaction.TimeoutManagerImpl;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Redstone Registration System
 * 
 * Registers lever, button and door interactions with snapshot-based rollback.
 * Components such as redstone dust, comparators, repeaters, observers,
 * pistons and TNT are explicitly not registered.
 */
public class RedstoneRegistrationSystem implements ActionHandler {

    /**
     * The types canHandle accepts; getActionType reports only LEVER_INTERACT.
     */
    private static final Set<ActionType> REDSTONE_ACTIONS = Set.of(
            ActionType.LEVER_INTERACT,
            ActionType.BUTTON_INTERACT,
            ActionType.DOOR_INTERACT);

    /**
     * Substrings matched against a lowercased component name. For example, "oak_trapdoor" contains
     * both "trapdoor" and "door", and "stone_pressure_plate" contains "pressure_plate".
     */
    private static final Set<String> SUPPORTED_COMPONENTS = Set.of(
            "lever", "button", "pressure_plate", "fence_gate", "trapdoor", "door", "redstone_lamp");

    /**
     * Checked only by isComponentExplicitlyNotRegistered. The two checks are independent, so one
     * name could answer true to both.
     */
    private static final Set<String> UNSUPPORTED_COMPONENTS = Set.of(
            "redstone_dust", "comparator", "observer", "piston", "tnt", "repeater");

    private final StateRegistry stateRegistry;
    private final EventBus eventBus;

    // Metadata storage
    private final Map<UUID, RedstoneSnapshot> snapshots = new ConcurrentHashMap<>();
    /**
     * Holds, per transaction id, the value applyRegistration returned, which is the clicked block
     * position. The transaction's optimistic reference reads this map on each call.
     */
    private final Map<UUID, Object> registrations = new ConcurrentHashMap<>();
    /**
     * Snapshot objects are reused across transactions. Each one goes back to the pool in confirm
     * or rollback, only after its map entry has been removed.
     */
    private final SimpleObjectPool<RedstoneSnapshot> snapshotPool;

    /**
     * Neither argument is checked for null; handle, confirm and rollback call the state registry
     * directly, and handle calls the bus directly.
     */
    public RedstoneRegistrationSystem(StateRegistry stateRegistry, EventBus eventBus) {
        this.stateRegistry = stateRegistry;
        this.eventBus = eventBus;
        this.snapshotPool = new SimpleObjectPool<>(RedstoneSnapshot::new, 64);
    }

    @Override
    public ActionType getActionType() {
        return ActionType.LEVER_INTERACT;
    }

    @Override
    public boolean canHandle(ActionRequest request) {
        return REDSTONE_ACTIONS.contains(request.getActionType());
    }

    public boolean isComponentSupported(Object component) {
        // A null component gives an empty name, which contains none of the entries, so the answer
        // is false. "Oak_Lever" lowers to "oak_lever", which contains "lever", so it answers true.
        String name = component != null ? component.toString().toLowerCase() : "";
        return SUPPORTED_COMPONENTS.stream().anyMatch(name::contains);
    }

    public boolean isComponentExplicitlyNotRegistered(Object component) {
        String name = component != null ? component.toString().toLowerCase() : "";
        // Same matching as isComponentSupported against the other list. "redstone_lamp" contains
        // none of these entries, so it answers false here while being supported.
        return UNSUPPORTED_COMPONENTS.stream().anyMatch(name::contains);
    }

    @Override
    public ActionTransaction handle(ActionRequest request) {
        // A new random id per call, so every interaction gets its own snapshot and registration
        // entries.
        UUID transactionId = UUID.randomUUID();

        // 1. Capture snapshot
        RedstoneSnapshot snapshot = captureSnapshot(request);
        // Stored before the state registry and the event see the id, so a confirm or rollback
        // triggered from either can already find the snapshot.
        snapshots.put(transactionId, snapshot);

        // 2. Apply registration
        Object registration = applyRegistration(request, snapshot);
        registrations.put(transactionId, registration);

        // 3. Optimistic render
        renderRegistration(request, registration);

        // 4. Register state
        stateRegistry.register(transactionId, registration, StateRegistry.RegistryDomain.BLOCKS);

        // 5. Publish event
        eventBus.publish(new RedstoneRegisteredEvent(transactionId, request, registration));

        // The transaction reads the snapshot and registration from the maps on each call, so both
        // read as null after confirm or rollback.
        return createTransaction(transactionId, request);
    }

    @Override
    public void confirm(ActionTransaction transaction) {
        UUID id = transaction.getId();

        // Of concurrent confirm and rollback calls for one id, only one gets the snapshot back
        // from remove, so it is released to the pool once.
        RedstoneSnapshot snap = snapshots.remove(id);
        if (snap != null) {
            snapshotPool.release(snap);
        }
        registrations.remove(id);
        // The state registry is told even when no snapshot was found, for example on a repeated
        // confirm.
        stateRegistry.confirm(id);
    }

    @Override
    public void rollback(ActionTransaction transaction, RollbackStrategy strategy) {
        UUID id = transaction.getId();

        // As in confirm, remove hands the snapshot to only one caller. Restore runs before the
        // snapshot goes back to the pool, so its fields are read before the pool can hand it out
        // again.
        RedstoneSnapshot snap = snapshots.remove(id);
        if (snap != null) {
            restoreSnapshot(snap, strategy);
            snapshotPool.release(snap);
        }
        registrations.remove(id);
        stateRegistry.rollback(id);
    }

    private RedstoneSnapshot captureSnapshot(ActionRequest request) {
        // The pooled object may have served an earlier transaction. All three fields are
        // overwritten below, so nothing from its previous use carries over.
        RedstoneSnapshot snap = snapshotPool.acquire();
        snap.clickedBlock = request.getContext().getTargetPosition();
        snap.connectedBlockEntities = Map.of();
        snap.neighborStates = Map.of();
        return snap;
    }

    private Object applyRegistration(ActionRequest request, RedstoneSnapshot snapshot) {
        // The registration is the same target position the snapshot holds.
        return snapshot.clickedBlock;
    }

    private void renderRegistration(ActionRequest request, Object registration) {
    }

    private void restoreSnapshot(RedstoneSnapshot snapshot, RollbackStrategy strategy) {
    }

    private ActionTransaction createTransaction(UUID id, ActionRequest request) {
        return new ActionTransaction() {
            private final long creationTimeNanos = System.nanoTime();

            @Override
            public UUID getId() {
                return id;
            }

            @Override
            public ActionType getActionType() {
                return request.getActionType();
            }

            @Override
            public long getCreationTick() {
                return 0;
            }

            @Override
            public long getCreationTimeNanos() {
                // Fixed when the transaction is built.
                return creationTimeNanos;
            }

            @Override
            public TransactionState getState() {
                return TransactionState.CREATED;
            }

            @Override
            public String getWorldId() {
                return request.getContext().getDimension();
            }

            @Override
            public String getPlayerId() {
                return "";
            }

            @Override
            public Object getContextSnapshot() {
                return request.getContext();
            }

            @Override
            public Object getPreviousStateSnapshot() {
                // Read from the map, so null once the snapshot has been removed and handed back to
                // the pool.
                return snapshots.get(id);
            }

            @Override
            public Object getOptimisticStateReference() {
                return registrations.get(id);
            }

            @Override
            public int getTimeoutTicks() {
                return TimeoutManagerImpl.DEFAULT_TIMEOUT_TICKS;
            }

            @Override
            public int getPriority() {
                return 0;
            }

            @Override
            public int getFlags() {
                return 0;
            }

            @Override
            public RollbackStrategy getRollbackStrategy() {
                return RollbackStrategy.INSTANT;
            }

            @Override
            public String getDiagnosticsTag() {
                return "redstone_registration";
            }

            @Override
            public long getSequenceNumber() {
                return 0;
            }

            @Override
            public Object getOriginatingPacket() {
                return null;
            }
        };
    }

    // Diagnostics
    public Map<String, Number> collectMetrics() {
        // Each count is read at call time and boxed as a Long. Under concurrent use the two values
        // need not describe the same moment.
        Map<String, Number> metrics = new ConcurrentHashMap<>();
        metrics.put("active_registrations", (long) registrations.size());
        metrics.put("pool_available", (long) snapshotPool.available());
        return metrics;
    }

    // Snapshot for rollback
    public static class RedstoneSnapshot {
        /**
         * Package-private fields, written by captureSnapshot and cleared by reset.
         */
        Object clickedBlock;
        Map<?, ?> connectedBlockEntities;
        Map<?, ?> neighborStates;

        /**
         * Nulls all three fields; captureSnapshot sets them again after each acquire.
         */
        public void reset() {
            clickedBlock = null;
            connectedBlockEntities = null;
            neighborStates = null;
        }
    }

    // Event for registration
    public static class RedstoneRegisteredEvent implements HeroEvent {
        private final UUID transactionId;
        private final ActionRequest request;
        private final Object registration;
        private final long timestamp;

        public RedstoneRegisteredEvent(UUID transactionId, ActionRequest request, Object registration) {
            this.transactionId = transactionId;
            this.request = request;
            this.registration = registration;
            // Wall-clock milliseconds at construction, which happens in handle just before
            // publish.
            this.timestamp = System.currentTimeMillis();
        }

        public UUID getTransactionId() {
            return transactionId;
        }

        public ActionRequest getRequest() {
            return request;
        }

        public Object getRegistration() {
            return registration;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public boolean isCancelable() {
            // Published after the registration has been stored and registered with the state
            // registry, which matches the POST phase; it cannot be cancelled.
            return false;
        }

        @Override
        public HeroEvent.EventPhase getPhase() {
            return HeroEvent.EventPhase.POST;
        }
    }
}
