// Stand-in for the game's block position (Mojang name BlockPos); not the game.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
    @Override
    public String toString() {
        // Prints 1, 2, 3 for (1, 2, 3); the game's prints named fields.
        return x + ", " + y + ", " + z;
    }
}
