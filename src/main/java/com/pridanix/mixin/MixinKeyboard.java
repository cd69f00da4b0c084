/*
 * Injects at the head of class_309's method_1466 and forwards each key press, with its scancode
 * and modifiers, to the debug overlay that PridaNixMod holds.
 */
package com.pridanix.mixin;

import com.pridanix.PridaNixMod;
import com.pridanix.debug.DebugOverlayRenderer;

import net.minecraft.class_309;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin for Keyboard — hands key presses to the debug overlay, which toggles on its key.
 */
@Mixin(class_309.class)
public class MixinKeyboard {

    // ── Injection: key event ──────────────────────────────────────────

    @Inject(method = "method_1466", at = @At("HEAD"), cancellable = false)
    private void pridanix$onKey(long window, int key, int scancode, int action, int modifiers, CallbackInfo ci) {
        // Only presses count; releases and repeats would toggle the overlay again. Before the
        // client entrypoint has built the overlay there is nothing to hand the key to.
        DebugOverlayRenderer overlay = PridaNixMod.getOverlayRenderer();
        if (overlay != null && action == GLFW.GLFW_PRESS) {
            // The overlay sees the key before method_1466 runs; the injection is not cancellable
            // and ci goes unused, so the original method still runs afterwards.
            overlay.handleKeyPress(key, scancode, modifiers);
        }
    }
}
