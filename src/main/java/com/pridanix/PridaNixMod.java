package com.pridanix;

import com.pridanix.core.Bootstrap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as both the common and the client entrypoint. Each init path logs and swallows its
 * own failure, so a PridaNix error does not stop the game from loading.
 */
public class PridaNixMod implements ModInitializer, ClientModInitializer {
    public static final String MOD_ID = "pridanix";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        try {
            Bootstrap.getInstance();
            // The hook is added only after Bootstrap.getInstance() returns without throwing.
            registerShutdownHook();
            LOGGER.info("PridaNix initialized successfully");
        } catch (Exception e) {
            LOGGER.error("Failed to initialize PridaNix", e);
        }
    }

    @Override
    public void onInitializeClient() {
        try {
            // The engine is started only from the client entrypoint.
            Bootstrap.getInstance().startEngine();
            LOGGER.info("PridaNix client initialized");
        } catch (Exception e) {
            LOGGER.error("Failed to initialize PridaNix client", e);
        }
    }

    private void registerShutdownHook() {
        // Runs at JVM exit. Shutdown errors are logged, not rethrown.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                Bootstrap.getInstance().shutdown();
            } catch (Exception e) {
                LOGGER.error("Error during PridaNix shutdown", e);
            }
        }));
    }
}
