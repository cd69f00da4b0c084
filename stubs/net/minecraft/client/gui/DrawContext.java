// Stand-in for the HUD draw context; it prints each text line drawn. Not the game's renderer.
package net.minecraft.client.gui;

import net.minecraft.client.font.TextRenderer;

public class DrawContext {
    public DrawContext(Object client, Object window) {
    }

    /**
     * Prints the text and ignores renderer, position, color and shadow; the game's draws it.
     */
    public void drawText(TextRenderer textRenderer, String text, int x, int y, int color, boolean shadow) {
        System.out.println("[hud] " + text);
    }
}
