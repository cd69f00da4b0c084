/*
 * Handles reported versions that begin with "26.1" rather than "1.", using the same three
 * overrides as the other adapters. No state is kept between calls. The label, the prefix and the
 * capability string share one literal, so these three must change together.
 */
package com.pridanix.version.v26_1;

import com.pridanix.api.version.VersionCapabilities;
import com.pridanix.version.common.CommonVersionAdapter;

public class V26_1VersionAdapter extends CommonVersionAdapter {

    @Override
    public String getSupportedVersion() {
        return "26.1";
    }

    /**
     * Null gives false; "26.1.2" passes, while "1.26" fails because the two strings do not start
     * the same way.
     */
    @Override
    public boolean isCompatible(String minecraftVersion) {
        return minecraftVersion != null && minecraftVersion.startsWith("26.1");
    }

    @Override
    public VersionCapabilities getCapabilities() {
        // A new capability object is created per call, and every flag in it reports support.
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
                return "26.1";
            }
        };
    }
}
