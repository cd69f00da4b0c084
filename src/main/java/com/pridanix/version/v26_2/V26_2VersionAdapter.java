/*
 * Covers reported versions starting with "26.2" by supplying a label, a prefix test and
 * capabilities to CommonVersionAdapter. The overrides are stateless. One literal is repeated in
 * three places, the label, the prefix and getVersionString, and these three must stay in
 * agreement.
 */
package com.pridanix.version.v26_2;

import com.pridanix.api.version.VersionCapabilities;
import com.pridanix.version.common.CommonVersionAdapter;

public class V26_2VersionAdapter extends CommonVersionAdapter {

    @Override
    public String getSupportedVersion() {
        return "26.2";
    }

    /**
     * Returns false on null; otherwise "26.2.1" is accepted by prefix, while "26.1.5" is not.
     */
    @Override
    public boolean isCompatible(String minecraftVersion) {
        return minecraftVersion != null && minecraftVersion.startsWith("26.2");
    }

    @Override
    public VersionCapabilities getCapabilities() {
        // Not cached: each call returns a new object, with all four registration capabilities set
        // to true.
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
                return "26.2";
            }
        };
    }
}
