package com.pridanix.api.compat;

/**
 * Compatibility rule for external mod interactions.
 */
public interface CompatibilityRule {

    /**
     * Mod ID this rule applies to
     */
    String modId();

    /**
     * Check if rule applies to current environment
     */
    boolean supports(Object context);

    /**
     * Evaluate compatibility decision
     */
    CompatibilityDecision evaluate(Object context);

    /**
     * The constants run from fully compatible to incompatible. Reordering them changes their
     * ordinal values.
     */
    enum CompatibilityDecision {
        ALLOW,           // Fully compatible
        WARN,            // Compatible with warning
        DISABLE_FEATURE, // Disable specific feature
        LOAD_ADAPTER,    // Load compatibility adapter
        ABORT_ENGINE     // Incompatible - abort
    }
}
