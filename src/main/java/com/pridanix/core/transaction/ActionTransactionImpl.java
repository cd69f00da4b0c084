/*
 * Holds one action transaction: identity, timing, context and rollback data fixed once through the
 * nested Builder, plus a lifecycle state that is the only field changed after construction. The
 * Builder collects values through chained setters, and build hands them all to the private
 * constructor, which is the only way to create an instance. transition moves the state only when
 * the current TransactionState accepts the target. Equality and hashing depend on the id alone, so
 * two instances with the same id act as the same set member or map key even when their states
 * differ.
 */
package com.pridanix.core.transaction;

import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.RollbackStrategy;
import com.pridanix.api.registration.TransactionState;

import java.util.Objects;
import java.util.UUID;

public final class ActionTransactionImpl implements ActionTransaction {
    private final UUID id;
    private final ActionType actionType;
    /**
     * creationTick and creationTimeNanos are stored exactly as given; nothing in this class
     * derives one from the other or compares either with timeoutTicks.
     */
    private final long creationTick;
    private final long creationTimeNanos;
    private final String worldId;
    private final String playerId;
    /**
     * The three Object fields keep the references the builder was given, with no copying here, so
     * later changes made to those objects show through the getters.
     */
    private final Object contextSnapshot;
    private final Object previousStateSnapshot;
    private final Object optimisticStateReference;
    private final int timeoutTicks;
    private final int priority;
    private final int flags;
    private final RollbackStrategy rollbackStrategy;
    private final String diagnosticsTag;
    private final long sequenceNumber;
    private final Object originatingPacket;

    /**
     * The only non-final field, changed after construction solely by transition.
     */
    private TransactionState state;

    /**
     * Private so that instances come only from Builder.build; no argument is checked, so a null
     * id, action type or state is accepted.
     */
    private ActionTransactionImpl(UUID id,
                                  ActionType actionType,
                                  long creationTick,
                                  long creationTimeNanos,
                                  String worldId,
                                  String playerId,
                                  Object contextSnapshot,
                                  Object previousStateSnapshot,
                                  Object optimisticStateReference,
                                  int timeoutTicks,
                                  int priority,
                                  int flags,
                                  RollbackStrategy rollbackStrategy,
                                  String diagnosticsTag,
                                  long sequenceNumber,
                                  Object originatingPacket,
                                  TransactionState state) {
        this.id = id;
        this.actionType = actionType;
        this.creationTick = creationTick;
        this.creationTimeNanos = creationTimeNanos;
        this.worldId = worldId;
        this.playerId = playerId;
        this.contextSnapshot = contextSnapshot;
        this.previousStateSnapshot = previousStateSnapshot;
        this.optimisticStateReference = optimisticStateReference;
        this.timeoutTicks = timeoutTicks;
        this.priority = priority;
        this.flags = flags;
        this.rollbackStrategy = rollbackStrategy;
        this.diagnosticsTag = diagnosticsTag;
        this.sequenceNumber = sequenceNumber;
        this.originatingPacket = originatingPacket;
        this.state = state;
    }

    public void transition(TransactionState newState) {
        // The current state decides whether newState is allowed, so the transition rules live in
        // TransactionState. A rejected move throws IllegalStateException and leaves the state
        // unchanged, and a null state supplied through the Builder makes this call throw
        // NullPointerException.
        if (!this.state.isValidTransition(newState)) {
            throw new IllegalStateException("Invalid transition from " + state + " to " + newState);
        }
        this.state = newState;
    }

    // --- Getter ---
    @Override public UUID getId() { return id; }
    @Override public ActionType getActionType() { return actionType; }
    @Override public long getCreationTick() { return creationTick; }
    @Override public long getCreationTimeNanos() { return creationTimeNanos; }
    @Override public String getWorldId() { return worldId; }
    @Override public String getPlayerId() { return playerId; }
    @Override public Object getContextSnapshot() { return contextSnapshot; }
    @Override public Object getPreviousStateSnapshot() { return previousStateSnapshot; }
    @Override public Object getOptimisticStateReference() { return optimisticStateReference; }
    @Override public int getTimeoutTicks() { return timeoutTicks; }
    @Override public int getPriority() { return priority; }
    @Override public int getFlags() { return flags; }
    @Override public RollbackStrategy getRollbackStrategy() { return rollbackStrategy; }
    @Override public String getDiagnosticsTag() { return diagnosticsTag; }
    @Override public TransactionState getState() { return state; }
    @Override public long getSequenceNumber() { return sequenceNumber; }
    @Override public Object getOriginatingPacket() { return originatingPacket; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof rejects null and any other ActionTransaction implementation, so equality
        // holds only between instances of this class.
        if (!(o instanceof ActionTransactionImpl)) return false;
        ActionTransactionImpl that = (ActionTransactionImpl) o;
        // Only the id is compared, and Objects.equals treats two null ids as equal, so all
        // instances built without an id compare equal to one another.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal instances always produce the
        // same hash code.
        return Objects.hash(id);
    }

    // === Builder ===
    public static class Builder {
        private UUID id;
        private ActionType actionType;
        private long creationTick;
        private long creationTimeNanos;
        private String worldId;
        private String playerId;
        private Object contextSnapshot;
        private Object previousStateSnapshot;
        private Object optimisticStateReference;
        private int timeoutTicks;
        private int priority;
        private int flags;
        private RollbackStrategy rollbackStrategy;
        private String diagnosticsTag;
        private long sequenceNumber;
        private Object originatingPacket;
        /**
         * Defaults to CREATED when state() is never called; unset numeric fields stay 0 and unset
         * references stay null.
         */
        private TransactionState state = TransactionState.CREATED;

        public Builder id(UUID id) { this.id = id; return this; }
        public Builder actionType(ActionType actionType) { this.actionType = actionType; return this; }
        public Builder creationTick(long creationTick) { this.creationTick = creationTick; return this; }
        public Builder creationTimeNanos(long creationTimeNanos) { this.creationTimeNanos = creationTimeNanos; return this; }
        public Builder worldId(String worldId) { this.worldId = worldId; return this; }
        public Builder playerId(String playerId) { this.playerId = playerId; return this; }
        public Builder contextSnapshot(Object contextSnapshot) { this.contextSnapshot = contextSnapshot; return this; }
        public Builder previousStateSnapshot(Object previousStateSnapshot) { this.previousStateSnapshot = previousStateSnapshot; return this; }
        public Builder optimisticStateReference(Object optimisticStateReference) { this.optimisticStateReference = optimisticStateReference; return this; }
        public Builder timeoutTicks(int timeoutTicks) { this.timeoutTicks = timeoutTicks; return this; }
        public Builder priority(int priority) { this.priority = priority; return this; }
        public Builder flags(int flags) { this.flags = flags; return this; }
        public Builder rollbackStrategy(RollbackStrategy rollbackStrategy) { this.rollbackStrategy = rollbackStrategy; return this; }
        public Builder diagnosticsTag(String diagnosticsTag) { this.diagnosticsTag = diagnosticsTag; return this; }
        public Builder sequenceNumber(long sequenceNumber) { this.sequenceNumber = sequenceNumber; return this; }
        public Builder originatingPacket(Object originatingPacket) { this.originatingPacket = originatingPacket; return this; }
        /**
         * Sets the starting state directly, so isValidTransition is not consulted for the value
         * given here.
         */
        public Builder state(TransactionState state) { this.state = state; return this; }

        public ActionTransactionImpl build() {
            // Each call creates a new instance from the builder's current values, so one builder
            // can produce several transactions with the same id, and those compare equal.
            return new ActionTransactionImpl(
                    id, actionType, creationTick, creationTimeNanos, worldId, playerId,
                    contextSnapshot, previousStateSnapshot, optimisticStateReference,
                    timeoutTicks, priority, flags, rollbackStrategy, diagnosticsTag,
                    sequenceNumber, originatingPacket, state
            );
        }
    }
}
