// Stand-in for the game's block hit result (Mojang name BlockHitResult); not the game.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/**
 * Holds only the block position; the game's also holds the hit point and face.
 */
public record BlockHitResult(BlockPos getBlockPos) {
}
