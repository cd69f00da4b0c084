// Stand-in for the game's direction (Mojang name Direction); not the game.
package net.minecraft.core;

public enum Direction {
    /**
     * Only UP exists here; the game's enum has all six directions.
     */
    UP
}
