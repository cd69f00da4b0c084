// Stand-in for the game's local player (Mojang name LocalPlayer); not the game.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

/**
 * Empty here; the game's local player has its own fields and methods.
 */
public class LocalPlayer extends Player {
}
