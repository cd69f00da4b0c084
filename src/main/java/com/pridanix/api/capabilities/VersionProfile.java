/*
 * Pairs a Minecraft version with its capability flags and adapter class name.
 */
package com.pridanix.api.capabilities;

import java.util.Map;

public record VersionProfile(
        String minecraftVersion,
        Map<String, Boolean> capabilities,
        String adapterClass
) {}
