/*
 * Declares the configuration keys as ConfigKey constants, each built from a dotted name, a value
 * type, a default and a short description. The name strings are repeated as literals in
 * ConfigValidator and ConfigMigrator, so renaming a key here needs the same change there.
 */
package com.pridanix.core.config;

import com.pridanix.api.config.ConfigKey;

/**
 * Well-known ConfigKey constants and default values.
 */
public final class ConfigConstants {

    /**
     * Private constructor: the class only holds constants.
     */
    private ConfigConstants() {}

    public static final ConfigKey<Boolean> ENABLED =
            new ConfigKey<>("pridanix.enabled", Boolean.class, true,
                    "Enable PridaNix");

    /**
     * ConfigValidator accepts 1 to 10000 for this key.
     */
    public static final ConfigKey<Integer> TRANSACTION_TIMEOUT_TICKS =
            new ConfigKey<>("pridanix.transaction_timeout_ticks", Integer.class, 100,
                    "Transaction timeout in ticks");

    /**
     * ConfigValidator accepts 1 to 100000.
     */
    public static final ConfigKey<Integer> MAX_PENDING_TRANSACTIONS =
            new ConfigKey<>("pridanix.max_pending_transactions", Integer.class, 1000,
                    "Max pending transactions");

    public static final ConfigKey<Boolean> ADAPTIVE_TIMEOUT =
            new ConfigKey<>("pridanix.adaptive_timeout", Boolean.class, true,
                    "Adaptive timeout");

    public static final ConfigKey<Boolean> DEBUG_OVERLAY_ENABLED =
            new ConfigKey<>("pridanix.debug_overlay_enabled", Boolean.class, false,
                    "Debug overlay enabled");

    /**
     * ConfigValidator accepts 0.0 to 1.0.
     */
    public static final ConfigKey<Double> AGGRESSIVENESS =
            new ConfigKey<>("pridanix.aggressiveness", Double.class, 0.5,
                    "Registration aggressiveness");

    /**
     * The default must be one of the five levels ConfigValidator accepts, and ConfigMigrator
     * writes the same INFO default.
     */
    public static final ConfigKey<String> LOG_LEVEL =
            new ConfigKey<>("pridanix.log_level", String.class, "INFO",
                    "Log level");

    /**
     * ConfigValidator accepts ANIMATED, INSTANT or DEFERRED; ConfigMigrator also fills in
     * ANIMATED.
     */
    public static final ConfigKey<String> ROLLBACK_STRATEGY =
            new ConfigKey<>("pridanix.rollback_strategy", String.class, "ANIMATED",
                    "Rollback strategy");

    public static final ConfigKey<Boolean> RENDER_INTERPOLATION =
            new ConfigKey<>("pridanix.render_interpolation", Boolean.class, true,
                    "Render interpolation");

    public static final ConfigKey<String> TOGGLE_KEY =
            new ConfigKey<>("pridanix.toggle_key", String.class, "F3+L",
                    "Overlay toggle key");

    /**
     * 2_000_000 ns is 2 ms.
     */
    public static final ConfigKey<Long> REGISTRATION_WARNING_THRESHOLD =
            new ConfigKey<>("pridanix.registration_warning_threshold", Long.class, 2_000_000L,
                    "Registration warning in nanos");

    /**
     * 5_000_000 ns is 5 ms.
     */
    public static final ConfigKey<Long> ROLLBACK_WARNING_THRESHOLD =
            new ConfigKey<>("pridanix.rollback_warning_threshold", Long.class, 5_000_000L,
                    "Rollback warning in nanos");

    public static final ConfigKey<Integer> MAX_POOL_SIZE =
            new ConfigKey<>("pridanix.max_pool_size", Integer.class, 256,
                    "Max object pool size");

    public static final ConfigKey<Integer> SNAPSHOT_RETENTION =
            new ConfigKey<>("pridanix.snapshot_retention", Integer.class, 6000,
                    "Snapshot retention ticks");
}
