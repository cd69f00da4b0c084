// Stand-in for the game's hand (Mojang name InteractionHand); not the game.
package net.minecraft.world;

public enum InteractionHand {
    /**
     * Only MAIN_HAND exists here; the game also has OFF_HAND.
     */
    MAIN_HAND
}
