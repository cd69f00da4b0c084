// Stand-in for the game's block update packet (Mojang name); not the game.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;

/**
 * The state is a plain string here, not a block state.
 */
public record ClientboundBlockUpdatePacket(BlockPos getPos, String getState) {
}
