// Stand-in for the game's world (intermediary class_1937); not the game.
package net.minecraft;

public class class_1937 {
}
