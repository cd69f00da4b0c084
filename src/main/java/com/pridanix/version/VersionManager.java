package com.pridanix.version;

import com.pridanix.api.version.VersionAdapter;
import com.pridanix.version.common.CommonVersionAdapter;
import com.pridanix.version.v1_21.V1_21VersionAdapter;
import com.pridanix.version.v1_22.V1_22VersionAdapter;
import com.pridanix.version.v1_23.V1_23VersionAdapter;
import com.pridanix.version.v1_24.V1_24VersionAdapter;
import com.pridanix.version.v1_25.V1_25VersionAdapter;
import com.pridanix.version.v1_26.V1_26VersionAdapter;
import com.pridanix.version.v26_1.V26_1VersionAdapter;
import com.pridanix.version.v26_2.V26_2VersionAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Central version resolver that selects the VersionAdapter
 * matching the given Minecraft version.
 */
public class VersionManager {

    private final List<VersionAdapter> adapters;
    private VersionAdapter activeAdapter;
    private String minecraftVersion;

    public VersionManager(String minecraftVersion) {
        // Filled only by initialize(); empty until then.
        this.adapters = new ArrayList<>();
        this.minecraftVersion = minecraftVersion;
    }

    /**
     * Register all known version adapters and resolve the active one.
     */
    public void initialize() {
        // Register all known adapters — order matters for version matching
        adapters.add(new V1_21VersionAdapter());
        adapters.add(new V1_22VersionAdapter());
        adapters.add(new V1_23VersionAdapter());
        adapters.add(new V1_24VersionAdapter());
        adapters.add(new V1_25VersionAdapter());
        adapters.add(new V1_26VersionAdapter());
        adapters.add(new V26_1VersionAdapter());
        adapters.add(new V26_2VersionAdapter());
        // Must stay last: its isCompatible accepts every non-null version. Placed earlier, it
        // would shadow all later adapters.
        adapters.add(new CommonVersionAdapter());

        // Resolve the active adapter for the current Minecraft version
        for (VersionAdapter adapter : adapters) {
            if (adapter.isCompatible(minecraftVersion)) {
                activeAdapter = adapter;
                activeAdapter.initialize();
                return;
            }
        }

        // Fallback to common adapter if no specific match found
        activeAdapter = new CommonVersionAdapter();
        activeAdapter.initialize();
    }

    /**
     * Shutdown the active adapter and clean up resources.
     */
    public void shutdown() {
        // Safe to call before initialize(), when no adapter is active yet.
        if (activeAdapter != null) {
            activeAdapter.shutdown();
        }
        // activeAdapter is not cleared, so getActiveAdapter() still returns the shut-down adapter
        // afterwards.
        adapters.clear();
    }

    /**
     * Null until initialize() has run.
     */
    public VersionAdapter getActiveAdapter() {
        return activeAdapter;
    }

    public String getMinecraftVersion() {
        return minecraftVersion;
    }
}
