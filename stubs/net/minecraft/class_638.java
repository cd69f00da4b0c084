// Stand-in for the game's client world (intermediary class_638); not the game.
package net.minecraft;

/**
 * Empty here; the game's client world has its own fields and methods.
 */
public class class_638 extends class_1937 {
}
