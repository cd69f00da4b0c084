package com.pridanix.api.capabilities;

import java.util.Map;

/**
 * Version capability profiles registry.
 * Holds Minecraft version capabilities and version profiles.
 */
public interface CapabilityRegistry {

    /**
     * Register a capability flag
     */
    void registerCapability(String capability, boolean enabled);

    /**
     * Check if a capability is registered and enabled
     */
    boolean queryCapability(String capability);

    /**
     * Load a version profile
     */
    VersionProfile loadProfile(String minecraftVersion);

    /**
     * Check if a capability is supported
     */
    boolean supports(String capability);

    /**
     * Reload version profiles and capabilities
     */
    void reload();

    /**
     * Get current capability snapshot
     */
    Map<String, Boolean> snapshot();
}
