/*
 * Keeps a map of capability flags keyed by upper-cased name, seeded with seven flags set to true.
 * loadProfile copies those flags and, when the active version adapter has capabilities, overrides
 * the four registration flags with its answers. It wraps the copy in an unmodifiable
 * VersionProfile that it also stores as currentProfile. reload instead writes the same four
 * adapter answers into the live map after resetting it to the defaults, so queries see them only
 * after reload.
 */
package com.pridanix.core.capabilities;

import com.pridanix.api.capabilities.CapabilityRegistry;
import com.pridanix.api.capabilities.VersionProfile;
import com.pridanix.api.version.VersionAdapter;
import com.pridanix.api.version.VersionCapabilities;
import com.pridanix.version.VersionManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementation of CapabilityRegistry that queries the active version adapter
 * to build profiles.
 */
public class CapabilityRegistryImpl implements CapabilityRegistry {

    private final ConcurrentHashMap<String, Boolean> capabilities = new ConcurrentHashMap<>();
    private final VersionManager versionManager;
    private volatile VersionProfile currentProfile;

    public CapabilityRegistryImpl(VersionManager versionManager) {
        this.versionManager = versionManager;
        initializeDefaults();
    }

    private void initializeDefaults() {
        // Register default capabilities
        capabilities.put("BLOCK_REGISTRATION", true);
        capabilities.put("INVENTORY_REGISTRATION", true);
        capabilities.put("ENTITY_REGISTRATION", true);
        capabilities.put("COMBAT_REGISTRATION", true);
        capabilities.put("REDSTONE_REGISTRATION", true);
        capabilities.put("ROLLBACK_ANIMATIONS", true);
        capabilities.put("DEBUG_OVERLAY", true);
    }

    @Override
    public void registerCapability(String name, boolean supported) {
        // Names are upper-cased on write and on read, so "debug_overlay" and "DEBUG_OVERLAY" refer
        // to one flag; an unknown name reads as false.
        capabilities.put(name.toUpperCase(), supported);
    }

    @Override
    public boolean queryCapability(String name) {
        return capabilities.getOrDefault(name.toUpperCase(), false);
    }

    @Override
    public VersionProfile loadProfile(String version) {
        VersionAdapter adapter = versionManager.getActiveAdapter();
        VersionCapabilities vcaps = adapter != null ? adapter.getCapabilities() : null;

        // The profile works on a copy, so loadProfile leaves the live map, and thus
        // queryCapability and supports, unchanged.
        Map<String, Boolean> profileCaps = new LinkedHashMap<>(capabilities);
        if (vcaps != null) {
            profileCaps.put("BLOCK_REGISTRATION", vcaps.hasBlockRegistration());
            profileCaps.put("INVENTORY_REGISTRATION", vcaps.hasInventoryRegistration());
            profileCaps.put("ENTITY_REGISTRATION", vcaps.hasEntityRegistration());
            profileCaps.put("COMBAT_REGISTRATION", vcaps.hasCombatRegistration());
        }

        // With no active adapter the profile names this fixed class instead, and keeps the
        // registry's own flag values.
        String adapterClass = adapter != null
                ? adapter.getClass().getName()
                : "com.pridanix.version.common.CommonVersionAdapter";

        VersionProfile profile = new VersionProfile(
                version,
                Collections.unmodifiableMap(profileCaps),
                adapterClass
        );
        // currentProfile is volatile, so a thread reading it sees the last profile built.
        this.currentProfile = profile;
        return profile;
    }

    @Override
    public boolean supports(String feature) {
        return capabilities.getOrDefault(feature.toUpperCase(), false);
    }

    @Override
    public void reload() {
        // Clearing drops any capability added with registerCapability, not only the adapter-set
        // ones; only the seven defaults come back.
        capabilities.clear();
        initializeDefaults();

        // Reload from version adapter
        if (versionManager.getActiveAdapter() != null) {
            VersionCapabilities vcaps = versionManager.getActiveAdapter().getCapabilities();
            if (vcaps != null) {
                capabilities.put("BLOCK_REGISTRATION", vcaps.hasBlockRegistration());
                capabilities.put("INVENTORY_REGISTRATION", vcaps.hasInventoryRegistration());
                capabilities.put("ENTITY_REGISTRATION", vcaps.hasEntityRegistration());
                capabilities.put("COMBAT_REGISTRATION", vcaps.hasCombatRegistration());
            }
        }
    }

    @Override
    public Map<String, Boolean> snapshot() {
        // Copying keeps later registrations out of the returned map.
        return Collections.unmodifiableMap(new LinkedHashMap<>(capabilities));
    }
}
