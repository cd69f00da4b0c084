package com.pridanix.api.network;

/**
 * Static classification of packet types for registration analysis.
 */
public enum RegistrationClass {
    /**
     * Declared from always registerable to never registerable; ordinals follow that order.
     */
    REGISTERABLE,
    CONDITIONALLY_REGISTERABLE,
    NON_REGISTERABLE
}
