// Stand-in for the client instance that debug/DebugOverlayRenderer looks up by reflection; not the game.
package net.minecraft.client;

public class MinecraftClient {
    private static final MinecraftClient INSTANCE = new MinecraftClient();

    public final Object textRenderer = new Object();
    private final Object window = new Object();

    public static MinecraftClient getInstance() {
        return INSTANCE;
    }

    public Object getWindow() {
        return window;
    }
}
