// Stand-in for the game's command registry access (intermediary class_7157); not the game.
package net.minecraft;

/**
 * Empty here; the game's type declares methods of its own.
 */
public class class_7157 {
}
