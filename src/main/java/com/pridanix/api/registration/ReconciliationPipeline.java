package com.pridanix.api.registration;

/**
 * Lifecycle of the reconciliation pipeline.
 */
public interface ReconciliationPipeline {
    /**
     * Mirrors the lifecycle methods of RegistrationPipeline one for one.
     */
    void initialize();
    void shutdown();
    boolean validate();
    void reload();
}
