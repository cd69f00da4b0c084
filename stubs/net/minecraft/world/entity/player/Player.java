// Stand-in for the game's player (Mojang name Player); not the game.
package net.minecraft.world.entity.player;

/**
 * Concrete and empty here, where the game's class is abstract.
 */
public class Player {
}
