/*
 * Gives CommonVersionAdapter the 1.21 identity: a label, a prefix test on a reported game version,
 * and a capability set. The methods keep no state. The label, the prefix and the capability
 * version string are one literal repeated, so a change to one needs the other two changed with it.
 */
package com.pridanix.version.v1_21;

import com.pridanix.api.version.VersionCapabilities;
import com.pridanix.version.common.CommonVersionAdapter;

/**
 * 1.21.x-specific version adapter.
 * <p>
 * This adapter extends the common adapter and provides specific implementations
 * for Minecraft version 1.21.x.
 */
public class V1_21VersionAdapter extends CommonVersionAdapter {

    @Override
    public String getSupportedVersion() {
        return "1.21";
    }

    /**
     * Null yields false instead of throwing; otherwise this is a plain prefix test, so "1.21" and
     * "1.21.4" pass while "1.20.6" fails.
     */
    @Override
    public boolean isCompatible(String minecraftVersion) {
        return minecraftVersion != null && minecraftVersion.startsWith("1.21");
    }

    @Override
    public VersionCapabilities getCapabilities() {
        // Each call builds a new anonymous object in which all four registration flags report
        // true.
        return new VersionCapabilities() {
            @Override
            public boolean hasBlockRegistration() {
                return true;
            }

            @Override
            public boolean hasInventoryRegistration() {
                return true;
            }

            @Override
            public boolean hasEntityRegistration() {
                return true;
            }

            @Override
            public boolean hasCombatRegistration() {
                return true;
            }

            @Override
            public String getVersionString() {
                return "1.21";
            }
        };
    }
}
