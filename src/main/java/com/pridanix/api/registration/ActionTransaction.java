package com.pridanix.api.registration;

import java.util.UUID;

/**
 * Core execution container used by the Registration Engine.
 */
public interface ActionTransaction {
    UUID getId();
    ActionType getActionType();
    
    /**
     * Creation is stamped both in ticks and in nanoseconds; the timeout below counts ticks.
     */
    long getCreationTick();
    long getCreationTimeNanos();
    
    String getWorldId();
    String getPlayerId();
    
    Object getContextSnapshot();
    Object getPreviousStateSnapshot();
    Object getOptimisticStateReference();
    
    int getTimeoutTicks();
    int getPriority();
    int getFlags();
    
    RollbackStrategy getRollbackStrategy();
    String getDiagnosticsTag();
    
    /**
     * The allowed moves between states are listed in TransactionState.
     */
    TransactionState getState();
    long getSequenceNumber();
    
    /**
     * Returns the originating network packet if available.
     */
    Object getOriginatingPacket();
}
