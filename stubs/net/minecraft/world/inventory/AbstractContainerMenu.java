// Stand-in for the game's container menu (Mojang name AbstractContainerMenu); not the game.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

import standin.Mixins;

public class AbstractContainerMenu {
    /**
     * Moves no items and only runs injected handlers; the game's class is abstract.
     */
    public void clicked(int slot, int button, ContainerInput input, Player player) {
        Mixins.run(this, "clicked", slot, button, input, player);
    }
}
