/*
 * Provides the 1.25 identity for CommonVersionAdapter: a label, a prefix match on a reported game
 * version, and capabilities. The methods share no state. Because the label, the prefix and the
 * capability string all repeat the "1.25" literal, these three must be kept identical.
 */
package com.pridanix.version.v1_25;

import com.pridanix.api.version.VersionCapabilities;
import com.pridanix.version.common.CommonVersionAdapter;

/**
 * 1.25.x-specific version adapter.
 * <p>
 * This adapter extends the common adapter and provides specific implementations
 * for Minecraft version 1.25.x.
 */
public class V1_25VersionAdapter extends CommonVersionAdapter {

    @Override
    public String getSupportedVersion() {
        return "1.25";
    }

    /**
     * Null fails fast with false; otherwise "1.25.0" passes the prefix test, while "1.24.9" fails
     * it.
     */
    @Override
    public boolean isCompatible(String minecraftVersion) {
        return minecraftVersion != null && minecraftVersion.startsWith("1.25");
    }

    @Override
    public VersionCapabilities getCapabilities() {
        // Each call allocates a new capability object; none of its registration features is
        // switched off.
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
                return "1.25";
            }
        };
    }
}
