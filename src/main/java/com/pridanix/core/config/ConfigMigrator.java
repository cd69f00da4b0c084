/*
 * Upgrades a raw config map step by step from its stored config_version to CURRENT_VERSION and
 * stamps the new version; the caller's map is copied, never changed.
 */
package com.pridanix.core.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles configuration version migrations.
 */
public class ConfigMigrator {

    private static final int CURRENT_VERSION = 1;

    /**
     * Migrate configuration to the current version.
     * @return the migrated config map
     */
    public Map<String, Object> migrate(Map<String, Object> config) {
        int version = getVersion(config);
        Map<String, Object> result = new HashMap<>(config);

        // A stored version at or above CURRENT_VERSION skips every step; the stamp below still
        // sets it to 1.
        while (version < CURRENT_VERSION) {
            result = applyMigration(version, result);
            version++;
        }

        // Update version stamp
        result.put("config_version", CURRENT_VERSION);
        return result;
    }

    private int getVersion(Map<String, Object> config) {
        Object ver = config.get("config_version");
        // Any Number counts, truncated: 1.0 gives 1; a missing key or a string such as "1" gives
        // 0.
        if (ver instanceof Number) return ((Number) ver).intValue();
        return 0;
    }

    private Map<String, Object> applyMigration(int fromVersion, Map<String, Object> config) {
        Map<String, Object> migrated = new HashMap<>(config);

        // Only version 0 has a step; any other version passes through as a plain copy.
        switch (fromVersion) {
            case 0 -> {
                migrated = migrateV0ToV1(migrated);
            }
        }

        return migrated;
    }

    /**
     * Only missing keys get defaults; containsKey keeps an existing key even when its value is
     * null.
     */
    private Map<String, Object> migrateV0ToV1(Map<String, Object> config) {
        // V0 -> V1: Add defaults for new fields
        if (!config.containsKey("pridanix.log_level")) {
            config.put("pridanix.log_level", "INFO");
        }
        if (!config.containsKey("pridanix.rollback_strategy")) {
            config.put("pridanix.rollback_strategy", "ANIMATED");
        }
        if (!config.containsKey("pridanix.render_interpolation")) {
            config.put("pridanix.render_interpolation", true);
        }
        if (!config.containsKey("pridanix.enabled")) {
            config.put("pridanix.enabled", true);
        }
        return config;
    }

    public int getCurrentVersion() { return CURRENT_VERSION; }
}
