// Stand-in for the game's action result (intermediary class_1269); not the game.
package net.minecraft;

public enum class_1269 {
    field_5812
}
