/*
 * Records an optimistic client-side registration for entity interactions and combat hits, keyed by
 * a random transaction id. handle captures a snapshot from the request context and stores it with
 * a registration object in concurrent maps. For combat hits it may also add a visual-effect
 * marker, then it publishes an EntityRegisteredEvent when an event bus is set and returns a
 * transaction view. confirm drops every map entry for that id, while rollback hands the snapshot
 * and any effect to the revert steps before dropping them. Entries stay in the maps until confirm
 * or rollback is called with the returned transaction.
 */
package com.pridanix.core.registration;

import com.pridanix.api.events.EventBus;
import com.pridanix.api.events.HeroEvent;
import com.pridanix.api.registration.ActionHandler;
import com.pridanix.api.registration.ActionRequest;
import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.RollbackStrategy;
import com.pridanix.api.registration.TransactionState;
import com.pridanix.core.transaction.TimeoutManagerImpl;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sistema de registro de interacciones con entidades.
 */
public class EntityRegistrationSystem implements ActionHandler {
    
    /**
     * Requests this handler accepts. getActionType reports only ENTITY_INTERACT; the dispatcher
     * checks canHandle and routes COMBAT_HIT here as well.
     */
    private static final Set<ActionType> SUPPORTED_ACTIONS = Set.of(
        ActionType.ENTITY_INTERACT,
        ActionType.COMBAT_HIT
    );
    
    /**
     * Lowercase substrings checked by isInteractionSupported; matching uses contains, so any text
     * holding one of these words passes.
     */
    private static final Set<String> SUPPORTED_INTERACTIONS = Set.of(
        "boat", "minecart", "villager", "mounting", "leashing", "shearing", "milking"
    );
    
    /**
     * Snapshot per transaction id; confirm removes it, rollback reads it and then removes it, and
     * getPreviousStateSnapshot reads it live in between.
     */
    private final Map<UUID, EntitySnapshot> snapshots = new ConcurrentHashMap<>();
    /**
     * Registration per transaction id; it is the same object as the snapshot, since
     * registerEntityState returns its second argument.
     */
    private final Map<UUID, Object> registrations = new ConcurrentHashMap<>();
    /**
     * Holds markers only for COMBAT_HIT transactions created while combatEffectsEnabled was true,
     * so rollback reverts effects only for those.
     */
    private final Map<UUID, Object> visualEffects = new ConcurrentHashMap<>();
    
    /**
     * Optional; when null, handle skips publishing, and setEventBus can attach one after the
     * no-argument constructor.
     */
    private EventBus eventBus;
    /**
     * Read only when handle runs, so turning it off leaves markers already stored in place until
     * confirm or rollback.
     */
    private boolean combatEffectsEnabled = true;
    
    public EntityRegistrationSystem() {
    }
    
    public EntityRegistrationSystem(EventBus eventBus) {
        this.eventBus = eventBus;
    }
    
    @Override
    public ActionType getActionType() {
        return ActionType.ENTITY_INTERACT;
    }
    
    @Override
    public boolean canHandle(ActionRequest request) {
        return SUPPORTED_ACTIONS.contains(request.getActionType());
    }
    
    @Override
    public ActionTransaction handle(ActionRequest request) {
        // A fresh random id per call means handling the same request twice yields two independent
        // transactions with separate map entries.
        UUID transactionId = UUID.randomUUID();
        
        // The snapshot must exist before registerEntityState, which takes it as input and returns
        // it as the registration.
        EntitySnapshot snapshot = captureSnapshot(request);
        snapshots.put(transactionId, snapshot);
        
        Object registration = registerEntityState(request, snapshot);
        registrations.put(transactionId, registration);
        
        provideLocalHitFeedback(request);
        
        // An ENTITY_INTERACT never adds a marker, so a later rollback finds no effect to revert
        // for it.
        if (request.getActionType() == ActionType.COMBAT_HIT && combatEffectsEnabled) {
            createVisualEffect(transactionId, request);
        }
        
        // The event carries the same snapshot and registration objects that are stored in the
        // maps, not copies.
        if (eventBus != null) {
            eventBus.publish(new EntityRegisteredEvent(transactionId, request, snapshot, registration));
        }
        
        // Built after the maps are filled, so the returned transaction's getPreviousStateSnapshot
        // already finds the snapshot.
        return createTransaction(transactionId, request, registration);
    }
    
    @Override
    public void confirm(ActionTransaction transaction) {
        // Removing an unknown or already settled id from a ConcurrentHashMap returns null and
        // changes nothing, so a repeated confirm has no effect.
        UUID id = transaction.getId();
        snapshots.remove(id);
        registrations.remove(id);
        visualEffects.remove(id);
    }
    
    @Override
    public void rollback(ActionTransaction transaction, RollbackStrategy strategy) {
        UUID id = transaction.getId();
        
        // A missing snapshot means confirm or an earlier rollback already ran, so entity state is
        // not reverted a second time.
        EntitySnapshot snapshot = snapshots.get(id);
        if (snapshot != null) {
            revertEntityState(snapshot, strategy);
            snapshots.remove(id);
        }
        
        registrations.remove(id);
        
        // remove both fetches and deletes the marker, so a repeated rollback finds null and cannot
        // revert the effect twice.
        Object effect = visualEffects.remove(id);
        if (effect != null) {
            revertVisualChanges(effect, strategy);
        }
    }
    
    /**
     * Null becomes an empty string, which contains no key, so null gives false; a type whose text
     * is ENTITY_BOAT lowercases to entity_boat and matches boat.
     */
    public boolean isInteractionSupported(Object interactionType) {
        String name = interactionType != null ? interactionType.toString().toLowerCase() : "";
        return SUPPORTED_INTERACTIONS.stream().anyMatch(name::contains);
    }
    
    /**
     * True only when serverState equals the snapshot's entityId under UUID.equals, so serverState
     * must be that same UUID value; any other type gives false.
     */
    public boolean canReconcile(EntitySnapshot registered, Object serverState) {
        if (registered == null || serverState == null) return false;
        return registered.entityId().equals(serverState);
    }
    
    public void setCombatEffectsEnabled(boolean enabled) {
        this.combatEffectsEnabled = enabled;
    }
    
    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }
    
    /**
     * Position and held item come from the request context, and yaw and pitch are stored as 0.
     */
    private EntitySnapshot captureSnapshot(ActionRequest request) {
        Object entity = request.getContext().getHitResult();
        UUID entityId = entity != null ? UUID.randomUUID() : UUID.randomUUID();
        
        return new EntitySnapshot(
            entityId,
            request.getContext().getTargetPosition(),
            0, 0,
            request.getContext().getHeldItem()
        );
    }
    
    private Object registerEntityState(ActionRequest request, EntitySnapshot snapshot) {
        return snapshot;
    }
    
    private void revertEntityState(EntitySnapshot snapshot, RollbackStrategy strategy) {
    }
    
    /**
     * The stored marker is a plain Object, and this same instance is what rollback later passes to
     * revertVisualChanges.
     */
    private void createVisualEffect(UUID transactionId, ActionRequest request) {
        visualEffects.put(transactionId, new Object());
    }
    
    private void revertVisualChanges(Object effect, RollbackStrategy strategy) {
    }
    
    private void provideLocalHitFeedback(ActionRequest request) {
    }
    
    /**
     * The accessors read live values. getPreviousStateSnapshot returns null once confirm or
     * rollback has removed the snapshot. getCreationTimeNanos is fixed when the transaction is
     * built. The state always reports CREATED.
     */
    private ActionTransaction createTransaction(UUID id, ActionRequest request, Object registration) {
        return new ActionTransaction() {
            private final long creationTimeNanos = System.nanoTime();

            @Override public UUID getId() { return id; }
            @Override public ActionType getActionType() { return request.getActionType(); }
            @Override public long getCreationTick() { return 0; }
            @Override public long getCreationTimeNanos() { return creationTimeNanos; }
            @Override public TransactionState getState() { return TransactionState.CREATED; }
            @Override public String getWorldId() { return request.getContext().getDimension(); }
            @Override public String getPlayerId() { return ""; }
            @Override public Object getContextSnapshot() { return request.getContext(); }
            @Override public Object getPreviousStateSnapshot() { return snapshots.get(id); }
            @Override public Object getOptimisticStateReference() { return registration; }
            @Override public int getTimeoutTicks() { return TimeoutManagerImpl.DEFAULT_TIMEOUT_TICKS; }
            @Override public int getPriority() { return 0; }
            @Override public int getFlags() { return 0; }
            @Override public RollbackStrategy getRollbackStrategy() { return RollbackStrategy.ANIMATED; }
            @Override public String getDiagnosticsTag() { return "entity_registration"; }
            @Override public long getSequenceNumber() { return 0; }
            @Override public Object getOriginatingPacket() { return null; }
        };
    }
    
    /**
     * Position and data hold the context's objects by reference.
     */
    public record EntitySnapshot(UUID entityId, Object position, float yaw, float pitch, Object data) {}
    
    /**
     * Published once per handle call after the maps are filled; it is not cancelable and reports
     * the POST phase.
     */
    public static class EntityRegisteredEvent implements HeroEvent {
        private final UUID transactionId;
        private final ActionRequest request;
        private final EntitySnapshot snapshot;
        private final Object registration;
        private final long timestamp;
        
        public EntityRegisteredEvent(UUID transactionId, ActionRequest request, 
                                    EntitySnapshot snapshot, Object registration) {
            this.transactionId = transactionId;
            this.request = request;
            this.snapshot = snapshot;
            this.registration = registration;
            // Wall-clock milliseconds, whereas the transaction records System.nanoTime, so the two
            // values cannot be compared directly.
            this.timestamp = System.currentTimeMillis();
        }
        
        public UUID getTransactionId() { return transactionId; }
        public ActionRequest getRequest() { return request; }
        public EntitySnapshot getSnapshot() { return snapshot; }
        public Object getRegistration() { return registration; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
    }
}
