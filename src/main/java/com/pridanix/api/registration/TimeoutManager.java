package com.pridanix.api.registration;

import java.util.UUID;

/**
 * Handles expiration bounds for predictive actions awaiting server confirmations.
 */
public interface TimeoutManager {
    void schedule(ActionTransaction transaction);
    void cancel(UUID transactionId);
    /**
     * Expiry is checked per tick, matching the tick-based transaction timeout.
     */
    void onTick();
    boolean isScheduled(UUID transactionId);
    long getTimeRemaining(UUID transactionId);
    int getExpiredCount();
    void clear();
}
