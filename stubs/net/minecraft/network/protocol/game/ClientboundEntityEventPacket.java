// Stand-in for the game's entity event packet (Mojang name); not the game.
package net.minecraft.network.protocol.game;

public record ClientboundEntityEventPacket(int getEntityId, byte getStatus) {
}
