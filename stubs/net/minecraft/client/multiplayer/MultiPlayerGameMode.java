// Stand-in for the game's interaction manager (Mojang name MultiPlayerGameMode); not the game.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

import standin.Mixins;

public class MultiPlayerGameMode {
    /**
     * Each method only runs its injected handlers and returns a fixed result whatever the
     * arguments; the game's acts on the world and its result varies.
     */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hitResult) {
        Mixins.run(this, "useItemOn", player, hand, hitResult);
        return InteractionResult.SUCCESS;
    }

    public InteractionResult useItem(Player player, InteractionHand hand) {
        Mixins.run(this, "useItem", player, hand);
        return InteractionResult.SUCCESS;
    }

    public boolean startDestroyBlock(BlockPos pos, Direction direction) {
        Mixins.run(this, "startDestroyBlock", pos, direction);
        return true;
    }

    public boolean destroyBlock(BlockPos pos) {
        Mixins.run(this, "destroyBlock", pos);
        return true;
    }
}
