// Stand-in for the game's action result (Mojang name InteractionResult); not the game.
package net.minecraft.world;

public enum InteractionResult {
    /**
     * Only SUCCESS exists here; the game also has results such as PASS and FAIL.
     */
    SUCCESS
}
