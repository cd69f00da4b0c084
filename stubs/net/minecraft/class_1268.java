// Stand-in for the game's hand (intermediary class_1268); not the game.
package net.minecraft;

public enum class_1268 {
    field_5808
}
