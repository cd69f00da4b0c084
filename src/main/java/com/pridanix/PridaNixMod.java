/*
 * Fabric runs this class as both the common and the client entrypoint. onInitialize obtains the
 * Bootstrap, registers a JVM shutdown hook that calls Bootstrap.shutdown(), and runs the shared
 * compatibility checker. onInitializeClient then starts the engine and switches off modules the
 * checker flagged. It pulls the services it needs from the Bootstrap registry, builds the debug
 * overlay and debug command, and hooks the overlay into HUD rendering. The checker and overlay
 * live in static fields, so both entrypoints and getOverlayRenderer see the same objects.
 */
package com.pridanix;

import com.pridanix.api.config.ConfigService;
import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.monitor.PerformanceMonitor;
import com.pridanix.api.registration.RegistrationEngine;
import com.pridanix.api.registration.StateRegistry;
import com.pridanix.api.registration.TransactionManager;
import com.pridanix.api.registration.TransactionQueueManager;
import com.pridanix.api.services.ServiceRegistry;
import com.pridanix.api.stats.StatisticsService;
import com.pridanix.compatibility.ModCompatibilityChecker;
import com.pridanix.core.Bootstrap;
import com.pridanix.core.registration.RegistrationEngineImpl;
import com.pridanix.debug.DebugCommand;
import com.pridanix.debug.DebugOverlayRenderer;
import com.pridanix.debug.DeveloperCommandRegistry;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as both the common and the client entrypoint. Each init path logs and swallows its
 * own failure, so a PridaNix error does not stop the game from loading.
 */
public class PridaNixMod implements ModInitializer, ClientModInitializer {
    public static final String MOD_ID = "pridanix";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Static because the loader may hand the two entrypoints different instances.
     */
    private static final ModCompatibilityChecker COMPATIBILITY_CHECKER = new ModCompatibilityChecker();
    private static DebugOverlayRenderer overlayRenderer;

    @Override
    public void onInitialize() {
        try {
            // Called only to obtain the Bootstrap singleton before the other steps; the returned
            // instance is not kept.
            Bootstrap.getInstance();
            // The hook is added before the checker runs, so an exception from the checker still
            // leaves shutdown wired up.
            registerShutdownHook();
            COMPATIBILITY_CHECKER.onInitialize();
            LOGGER.info("PridaNix initialized successfully");
        } catch (Exception e) {
            LOGGER.error("Failed to initialize PridaNix", e);
        }
    }

    @Override
    public void onInitializeClient() {
        try {
            Bootstrap.getInstance().startEngine();
            ServiceRegistry registry = Bootstrap.getRegistry();
            // Installed mods the checker found in conflict switch off the features they clash with.
            RegistrationEngineImpl engine = (RegistrationEngineImpl) registry.get(RegistrationEngine.class);
            // Each module is tested against the checker's results from onInitialize, and every
            // match is passed to disableModule.
            engine.getModules().stream().filter(COMPATIBILITY_CHECKER::isFeatureDisabled).forEach(engine::disableModule);
            ConfigService config = registry.get(ConfigService.class);
            StateRegistry states = registry.get(StateRegistry.class);
            TransactionQueueManager queue = registry.get(TransactionQueueManager.class);
            DiagnosticsService diagnostics = registry.get(DiagnosticsService.class);
            PerformanceMonitor monitor = registry.get(PerformanceMonitor.class);
            // Assigned to the static field before the HUD callback is registered, since that
            // callback reads the field on every frame.
            overlayRenderer = new DebugOverlayRenderer(config, engine, states, queue, diagnostics, monitor);
            // The command object is not kept; only its register() side effect matters.
            new DebugCommand(
                config,
                engine,
                states,
                queue,
                registry.get(TransactionManager.class),
                diagnostics,
                overlayRenderer,
                monitor,
                registry.get(StatisticsService.class),
                registry.get(DeveloperCommandRegistry.class)).register();
            HudRenderCallback.EVENT.register((drawContext, tickDelta) -> overlayRenderer.render(drawContext));
            LOGGER.info("PridaNix client initialized");
        } catch (Exception e) {
            // A failure partway leaves the earlier steps in effect, for example an engine that is
            // started but has no overlay, in which case getOverlayRenderer stays null.
            LOGGER.error("Failed to initialize PridaNix client", e);
        }
    }

    /**
     * Null until the client entrypoint has built the overlay.
     */
    public static DebugOverlayRenderer getOverlayRenderer() {
        return overlayRenderer;
    }

    private void registerShutdownHook() {
        // The hook runs on its own thread at JVM exit, where nothing else would catch an
        // exception, so any error is logged here.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                Bootstrap.getInstance().shutdown();
            } catch (Exception e) {
                LOGGER.error("Error during PridaNix shutdown", e);
            }
        }));
    }
}
