/*
 * Declares the 1.26 adapter over CommonVersionAdapter with a label, a prefix compatibility test
 * and a capability set. The methods keep no state. The "1.26" literal is repeated in the label,
 * the prefix and getVersionString, so these three must match.
 */
package com.pridanix.version.v1_26;

import com.pridanix.api.version.VersionCapabilities;
import com.pridanix.version.common.CommonVersionAdapter;

public class V1_26VersionAdapter extends CommonVersionAdapter {

    @Override
    public String getSupportedVersion() {
        return "1.26";
    }

    /**
     * False for null; otherwise a prefix test, so "1.26.2" matches and "1.25" does not.
     */
    @Override
    public boolean isCompatible(String minecraftVersion) {
        return minecraftVersion != null && minecraftVersion.startsWith("1.26");
    }

    @Override
    public VersionCapabilities getCapabilities() {
        // Returns a newly built object on each call, with all registration flags true.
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
                return "1.26";
            }
        };
    }
}
