/*
 * Key-value settings that can be read with a default, set, saved, loaded, reloaded, reset and
 * watched per key.
 */
package com.pridanix.api.config;

/**
 * Configuration service.
 */
public interface ConfigService {

    <T> T get(String key, T defaultValue);

    <T> T get(ConfigKey<T> key);

    void set(String key, Object value);

    void save();

    void load();

    void reload();

    void reset();

    /**
     * The listener is registered for a single key name, the same string used with get and set.
     */
    void addListener(String key, ConfigChangeListener listener);

    // Config keys
    String TRANSACTION_TIMEOUT_TICKS = "pridanix.transaction_timeout_ticks";
    /**
     * Key strings all share the "pridanix." prefix and are passed as the String key to get(String,
     * T) and set.
     */
    String MAX_PENDING_TRANSACTIONS = "pridanix.max_pending_transactions";
    String ENABLED = "pridanix.enabled";
    String AGGRESSIVENESS = "pridanix.aggressiveness";
    String ADAPTIVE_TIMEOUT = "pridanix.adaptive_timeout";
    String DEBUG_OVERLAY_ENABLED = "pridanix.debug_overlay_enabled";
    String LOG_LEVEL = "pridanix.log_level";
    String ROLLBACK_STRATEGY = "pridanix.rollback_strategy";
    String RENDER_INTERPOLATION = "pridanix.render_interpolation";
}
