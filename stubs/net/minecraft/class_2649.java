// Stand-in for the game's inventory content packet (intermediary class_2649); not the game.
package net.minecraft;

public record class_2649(int getSlot, String getState) {
}
