package com.pridanix.api.registration;

/**
 * Lifecycle of the registration pipeline.
 */
public interface RegistrationPipeline {
    /**
     * Has the same lifecycle shape as ReconciliationPipeline.
     */
    void initialize();
    void shutdown();
    boolean validate();
    void reload();
}
