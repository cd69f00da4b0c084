package com.pridanix.api.compat;

import java.util.List;

/**
 * Environment context including mods and versions.
 */
public record EnvironmentContext(
        String minecraftVersion,
        String loaderVersion,
        String apiVersion,
        List<String> loadedMods
) {}
