package com.pridanix.api.version;

/**
 * Flags for which registration kinds a version supports, plus its version string.
 */
public interface VersionCapabilities
{
    boolean hasBlockRegistration();
    boolean hasInventoryRegistration();
    boolean hasEntityRegistration();
    boolean hasCombatRegistration();
    String getVersionString();
}
