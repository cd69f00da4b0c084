package com.pridanix.api.registration;

import java.util.UUID;

/**
 * Drives the registration of client-side actions and their confirmation or rollback.
 */
public interface RegistrationEngine {
    void initialize();
    void shutdown();
    /**
     * Two register overloads: the one taking a request returns nothing, the one taking a
     * transaction returns a result.
     */
    void register(ActionRequest request);
    RegistrationResult register(ActionTransaction transaction);
    void cancel(ActionTransaction transaction);
    boolean canRegister(ActionTransaction transaction);
    void confirm(UUID transactionId);
    void rollback(UUID transactionId);
    void onTick();
    boolean isRunning();
}
