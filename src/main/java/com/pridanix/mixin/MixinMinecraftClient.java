/*
 * Drives per-tick work from the class_310 tick, advancing the TickCoordinator and then the
 * RegistrationEngine. It also stops the engine at method_1490 and calls Bootstrap.getInstance()
 * when the client's constructor finishes. Both collaborators live in fields of the client
 * instance. resolveDependencies fills them lazily on each tick until both are set, so shutdown can
 * only reach an engine that some earlier tick resolved. Every hook catches its exceptions and
 * hands them to forwardError.
 */
package com.pridanix.mixin;

import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.registration.RegistrationEngine;
import com.pridanix.core.Bootstrap;
import com.pridanix.core.services.TickCoordinator;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin for MinecraftClient — hooks into the tick loop to advance
 * the tick coordinator and the registration engine, and into
 * client startup and shutdown.
 */
@Mixin(class_310.class)
public class MixinMinecraftClient {

    // ── Injection: game tick ──────────────────────────────────────────

    @Inject(method = "method_1574", at = @At("HEAD"), cancellable = false)
    private void pridanix$onTick(CallbackInfo ci) {
        try {
            resolveDependencies();
            // The coordinator is advanced before the engine on every tick, and the engine's onTick
            // runs only while isRunning is true.
            if (tickCoordinator != null) {
                tickCoordinator.tick();
            }

            if (registrationEngine != null && registrationEngine.isRunning()) {
                registrationEngine.onTick();
            }
        } catch (Exception e) {
            forwardError(e);
        }
    }

    // ── Injection: shutdown ───────────────────────────────────────────

    @Inject(method = "method_1490", at = @At("HEAD"), cancellable = false)
    private void pridanix$onStop(CallbackInfo ci) {
        try {
            // No lookup happens here: if no tick has resolved the engine yet, the field is null
            // and shutdown is skipped.
            if (registrationEngine != null) {
                registrationEngine.shutdown();
            }
        } catch (Exception e) {
            forwardError(e);
        }
    }

    // ── Injection: startup ────────────────────────────────────────────

    @Inject(method = "<init>", at = @At("TAIL"), cancellable = false)
    private void pridanix$onInit(CallbackInfo ci) {
        // Runs at the constructor's TAIL; the instance returned by Bootstrap.getInstance() is
        // discarded, and only the call itself matters.
        try {
            // Ensure the bootstrap instance exists
            bootstrapEngine();
        } catch (Exception e) {
            forwardError(e);
        }
    }

    // ── Private fields ────────────────────────────────────────────────

    @Unique
    private TickCoordinator tickCoordinator;

    @Unique
    private RegistrationEngine registrationEngine;

    // ── Private methods ───────────────────────────────────────────────

    @Unique
    private void resolveDependencies() {
        // Once both fields are set, later ticks skip the registry entirely.
        if (tickCoordinator == null || registrationEngine == null) {
            try {
                if (tickCoordinator == null) {
                    // The coordinator is constructed here with the registry rather than fetched
                    // from it; if this throws, the engine lookup is not attempted, and a
                    // coordinator already built is kept while the engine is retried next tick.
                    tickCoordinator = new TickCoordinator(Bootstrap.getRegistry());
                }
                if (registrationEngine == null) {
                    registrationEngine = Bootstrap.getRegistry().get(RegistrationEngine.class);
                }
            } catch (Exception e) {
                // Services may not be ready yet
            }
        }
    }

    @Unique
    private void bootstrapEngine() {
        Bootstrap.getInstance();
    }

    @Unique
    private void forwardError(Exception e) {
        try {
            DiagnosticsService diag = Bootstrap.getRegistry().get(DiagnosticsService.class);
            diag.log("mixin", "ERROR", "MinecraftClient injection failed: " + e.getMessage());
        } catch (Exception e1) {
            // Swallow — nothing can be reported
        }
    }
}
