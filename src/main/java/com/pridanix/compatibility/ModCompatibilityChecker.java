/*
 * Checks the loaded mods against built-in lists of mod ids and records which known incompatible
 * ones are present. Only onInitialize fills the conflict set, so hasConflict, isFeatureDisabled
 * and getDetectedConflicts return empty or false answers until it has run. Ids passed to
 * addIncompatible count only if they are added before that scan. Compatible mods are only logged
 * at debug level and never affect any result.
 */
package com.pridanix.compatibility;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModCompatibilityChecker {
    private static final Logger LOGGER = LoggerFactory.getLogger("pridanix_compat");
    private final Set<String> incompatibleMods = new HashSet<>();
    private final Set<String> compatibleMods = new HashSet<>();
    private final Set<String> detectedConflicts = new HashSet<>();

    public ModCompatibilityChecker() {
        incompatibleMods.add("minihud");
        incompatibleMods.add("tweakeroo");
        incompatibleMods.add("litematica");

        compatibleMods.add("sodium");
        compatibleMods.add("lithium");
        compatibleMods.add("phosphor");
        compatibleMods.add("fabric-api");
        compatibleMods.add("modmenu");
    }

    public void onInitialize() {
        FabricLoader loader = FabricLoader.getInstance();

        for (ModContainer container : loader.getAllMods()) {
            String modId = container.getMetadata().getId();

            if (incompatibleMods.contains(modId)) {
                detectedConflicts.add(modId);
                LOGGER.warn("Detected potentially incompatible mod: {}. Some PridaNix features may be disabled.", modId);
            }
            if (compatibleMods.contains(modId)) {
                LOGGER.debug("Detected compatible mod: {}", modId);
            }
        }
        if (!detectedConflicts.isEmpty()) {
            LOGGER.warn("Found {} potentially conflicting mod(s): {}", detectedConflicts.size(), detectedConflicts);
        }
    }

    public boolean hasConflict(String modId) {
        return detectedConflicts.contains(modId);
    }

    /**
     * Only two features can be turned off: block_registration when litematica was found, and
     * inventory_registration when tweakeroo was found. A minihud conflict disables nothing here,
     * and a null feature throws NullPointerException.
     */
    public boolean isFeatureDisabled(String feature) {
        if (feature.equals("block_registration") && detectedConflicts.contains("litematica")) {
            return true;
        }
        if (feature.equals("inventory_registration") && detectedConflicts.contains("tweakeroo")) {
            return true;
        }
        return false;
    }

    public Set<String> getDetectedConflicts() {
        // Returns a copy, so callers cannot change the recorded conflicts.
        return new HashSet<>(detectedConflicts);
    }

    public void addIncompatible(String modId) {
        incompatibleMods.add(modId);
    }

    public void addCompatible(String modId) {
        compatibleMods.add(modId);
    }
}
