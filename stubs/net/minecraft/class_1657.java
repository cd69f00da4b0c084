// Stand-in for the game's player (intermediary class_1657); not the game.
package net.minecraft;

public class class_1657 {
}
