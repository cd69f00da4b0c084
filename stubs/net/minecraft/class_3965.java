// Stand-in for the game's block hit result (intermediary class_3965); not the game.
package net.minecraft;

public record class_3965(class_2338 getBlockPos) {
}
