/*
 * Maps a domain name to a trust model: world, inventory, health, positions and game_rules are
 * AUTHORITATIVE; every other name, listed or not, is REGISTERED.
 */
package com.pridanix.api.security;

public enum TrustModel
{
    AUTHORITATIVE,
    REGISTERED;

    public static TrustModel forDomain(String domain)
    {
        return switch (domain)
        {
            case "world", "inventory", "health", "positions", "game_rules" -> AUTHORITATIVE;
            case "rendering", "animations", "gui_feedback", "block_previews", "inventory_previews" -> REGISTERED;
            default -> REGISTERED;
        };
    }
}
