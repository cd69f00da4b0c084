// Stand-in for Fabric API's HUD render event; not Fabric API.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.DrawContext;

@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = new Event<>(listeners -> (drawContext, tickDelta) ->
        listeners.forEach(listener -> listener.onHudRender(drawContext, tickDelta)));

    void onHudRender(DrawContext drawContext, float tickDelta);
}
