// Stand-in for the game's block update packet (intermediary class_2626); not the game.
package net.minecraft;

public record class_2626(class_2338 getPos, String getState) {
}
