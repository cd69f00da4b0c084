// Stand-in for the game's entity status packet (intermediary class_2663); not the game.
package net.minecraft;

public record class_2663(int getEntityId, byte getStatus) {
}
