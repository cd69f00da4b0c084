package com.pridanix.test;

import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.RollbackStrategy;
import com.pridanix.api.registration.TransactionState;
import com.pridanix.core.transaction.TimeoutManagerImpl;

import java.util.Objects;
import java.util.UUID;

/**
 * Mock implementation of ActionTransaction for testing.
 */
public class MockTransaction implements ActionTransaction {

    private final UUID id;
    private final ActionType actionType;
    private final long creationTick;
    private final long creationTimeNanos;
    private final String worldId;
    private final String playerId;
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
     * This is the only non-final field, changed through setState. Because equals and hashCode
     * ignore it, a test can move a transaction between states while it sits in a hash set or map.
     */
    private TransactionState state;

    public MockTransaction(UUID id, ActionType actionType, TransactionState state, long tick) {
        this.id = id;
        this.actionType = actionType;
        this.state = state;
        this.creationTick = tick;
        // This is read from System.nanoTime at construction and not derived from the tick
        // argument. It can only be compared with other nanoTime readings in the same JVM.
        this.creationTimeNanos = System.nanoTime();
        this.worldId = "test_world";
        this.playerId = "test_player";
        this.contextSnapshot = null;
        this.previousStateSnapshot = null;
        this.optimisticStateReference = null;
        // Every mock takes its timeout from this shared constant, so changing the constant changes
        // the timeout of every mock.
        this.timeoutTicks = TimeoutManagerImpl.DEFAULT_TIMEOUT_TICKS;
        this.priority = 0;
        this.flags = 0;
        this.rollbackStrategy = RollbackStrategy.INSTANT;
        this.diagnosticsTag = "test";
        this.sequenceNumber = 0;
        this.originatingPacket = null;
    }

    public void setState(TransactionState state) {
        this.state = state;
    }

    @Override public UUID getId() { return id; }
    @Override public ActionType getActionType() { return actionType; }
    @Override public long getCreationTick() { return creationTick; }
    @Override public long getCreationTimeNanos() { return creationTimeNanos; }
    @Override public TransactionState getState() { return state; }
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
    @Override public long getSequenceNumber() { return sequenceNumber; }
    @Override public Object getOriginatingPacket() { return originatingPacket; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Another ActionTransaction implementation with the same id is never equal, but a subclass
        // of MockTransaction can be. Two mocks built with null ids are equal, because
        // Objects.equals treats two nulls as equal.
        if (!(o instanceof MockTransaction that)) return false;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // This hashes the id alone, to stay consistent with equals. A null id hashes without
        // throwing.
        return Objects.hash(id);
    }
}
