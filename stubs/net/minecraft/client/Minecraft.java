// Stand-in for the game's client (Mojang name Minecraft), only for its game thread; not the game.
package net.minecraft.client;

import standin.GameThread;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public boolean isSameThread() {
        return GameThread.isCurrent();
    }
}
