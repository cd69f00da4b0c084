package com.pridanix.api.registration;

/**
 * Strategies available for reverting mispredicted actions.
 */
public enum RollbackStrategy {
    /**
     * Chosen per action type or as a default through the RollbackEngine setters.
     */
    INSTANT,
    ANIMATED,
    FADE_OUT,
    INTERPOLATED,
    CUSTOM
}
