// Stand-in for the game's slot click kinds (intermediary class_1713); not the game.
package net.minecraft;

public enum class_1713 {
    field_7790, // pickup
    field_7794, // quick_move
    field_7791, // swap
    field_7796, // clone
    field_7795, // throw
    field_7789, // quick_craft
    field_7793  // pickup_all
}
