/*
 * Per-version adapter that reports and checks its version, initializes and shuts down, and exposes
 * capabilities and packet, world and inventory adapters.
 */
package com.pridanix.api.version;

public interface VersionAdapter
{
    String getSupportedVersion();
    boolean isCompatible(String actualVersion);
    void initialize();
    void shutdown();
    
    VersionCapabilities getCapabilities();
    MinecraftVersion version();
    Object packetAdapter();
    Object worldAdapter();
    Object inventoryAdapter();
}
