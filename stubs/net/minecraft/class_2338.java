// Stand-in for the game's block position (intermediary class_2338); not the game.
package net.minecraft;

public record class_2338(int x, int y, int z) {
    @Override
    public String toString() {
        // The game's toString wraps named fields in braces.
        return x + ", " + y + ", " + z;
    }
}
