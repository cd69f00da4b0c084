// Stand-in for the game's text renderer, which the debug overlay hands to the draw context; not the game.
package net.minecraft.client.font;

/**
 * Empty here; the game's text renderer measures and draws text.
 */
public class TextRenderer {
}
