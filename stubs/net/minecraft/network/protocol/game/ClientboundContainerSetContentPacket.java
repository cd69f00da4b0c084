// Stand-in for the game's container content packet (Mojang name); not the game.
package net.minecraft.network.protocol.game;

/**
 * A slot and a string stand for the contents; the game's packet carries a list of items.
 */
public record ClientboundContainerSetContentPacket(int getSlot, String getState) {
}
