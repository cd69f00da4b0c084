// Stand-in for the game's client player (intermediary class_746); not the game.
package net.minecraft;

/**
 * Empty here; the game's client player has its own fields and methods.
 */
public class class_746 extends class_1657 {
}
