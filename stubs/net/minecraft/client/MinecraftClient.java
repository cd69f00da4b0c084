// Stand-in for the client instance that debug/DebugOverlayRenderer looks up by reflection; not the game.
package net.minecraft.client;

import net.minecraft.client.font.TextRenderer;

public class MinecraftClient {
    private static final MinecraftClient INSTANCE = new MinecraftClient();

    public final TextRenderer textRenderer = new TextRenderer();
    private final Object window = new Object();

    public static MinecraftClient getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a plain Object, not the game's window type.
     */
    public Object getWindow() {
        return window;
    }
}
