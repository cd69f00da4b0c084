/*
 * A fallback VersionAdapter that accepts any non-null version string and reports all four
 * registration capabilities as present. Its packet, world and inventory adapters do nothing: their
 * reads return null and their writes are dropped. initialize and shutdown only flip the flag that
 * isInitialized reports. version() parses getSupportedVersion, so a subclass that overrides that
 * string also changes the reported version.
 */
package com.pridanix.version.common;

import com.pridanix.api.version.InventoryAdapter;
import com.pridanix.api.version.MinecraftVersion;
import com.pridanix.api.version.PacketAdapter;
import com.pridanix.api.version.VersionAdapter;
import com.pridanix.api.version.VersionCapabilities;
import com.pridanix.api.version.WorldAdapter;

/**
 * Version-agnostic core adapter compatible with any Minecraft version.
 * Provides fallback implementations when no specific version adapter is matched.
 */
public class CommonVersionAdapter implements VersionAdapter {

    /**
     * Nothing else in the class reads this flag, and repeated initialize or shutdown calls simply
     * overwrite it.
     */
    private boolean initialized;

    @Override
    public String getSupportedVersion() {
        return "1.21+";
    }

    /**
     * VersionManager registers this adapter last, so any earlier adapter that matches the same
     * string wins.
     */
    @Override
    public boolean isCompatible(String minecraftVersion) {
        // Common adapter accepts any non-null version as a fallback
        return minecraftVersion != null;
    }

    @Override
    public void initialize() {
        initialized = true;
    }

    @Override
    public void shutdown() {
        initialized = false;
    }

    @Override
    public VersionCapabilities getCapabilities() {
        // A new anonymous instance is built on every call, so two calls never return the same
        // object.
        return new VersionCapabilities() {
            @Override public boolean hasBlockRegistration() { return true; }
            @Override public boolean hasInventoryRegistration() { return true; }
            @Override public boolean hasEntityRegistration() { return true; }
            @Override public boolean hasCombatRegistration() { return true; }
            @Override public String getVersionString() { return "common"; }
        };
    }

    @Override
    public MinecraftVersion version() {
        // Read from the supported version, so each version's adapter reports its own; "1.21+"
        // gives 1.21.0.
        String[] parts = getSupportedVersion().replace("+", "").split("\\.");
        // Only the first two dot-separated parts are used, and the patch is always 0. For example,
        // "1.21.4" would still give 1.21.0. A supported version with no dot would throw
        // ArrayIndexOutOfBoundsException at parts[1].
        return new MinecraftVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), 0);
    }

    @Override
    public Object packetAdapter() {
        return new PacketAdapter() {
            // Only null is rejected. Because both extract methods return null, a captured packet
            // never yields a transaction id or a position.
            @Override public boolean shouldCapture(Object packet) { return packet != null; }
            @Override public Object extractTransactionId(Object packet) { return null; }
            @Override public Object extractPosition(Object packet) { return null; }
        };
    }

    @Override
    public Object worldAdapter() {
        return new WorldAdapter() {
            @Override public Object getBlock(Object world, Object pos) { return null; }
            @Override public Object setBlock(Object world, Object pos, Object state) { return null; }
        };
    }

    @Override
    public Object inventoryAdapter() {
        return new InventoryAdapter() {
            @Override public Object getSlot(Object screenHandler, int slot) { return null; }
            // The item is discarded, so getSlot never reflects an earlier setSlot.
            @Override public void setSlot(Object screenHandler, int slot, Object item) {}
        };
    }

    public boolean isInitialized() {
        return initialized;
    }
}
