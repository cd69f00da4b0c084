/*
 * Registers the extension before adding the command, so the command's lookups can find it. The
 * command hooks into the existing pridanix literal as an "example" child and answers with one
 * feedback line.
 */
package com.pridanix.examples;

import com.pridanix.api.PridaNixAPI;
import com.pridanix.core.config.ConfigConstants;
import com.pridanix.debug.DeveloperCommandRegistry;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.minecraft.class_2561;

/**
 * A second mod using PridaNix as the README shows: its client entrypoint registers the example
 * extension, and a developer command that reports what PridaNixAPI returns.
 */
public class ExampleMod implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        PridaNixAPI.registerExtension(new ExampleExtension());
        // The literal "pridanix" passed here merges into the one already registered, so the
        // built-in subcommands keep working.
        PridaNixAPI.getRegistry().get(DeveloperCommandRegistry.class).register(dispatcher -> dispatcher.register(
            ClientCommandManager.literal("pridanix").then(ClientCommandManager.literal("example").executes(context -> {
                // Each lookup runs only when the command is typed, not during initialization, so
                // it sees the engine and configuration as they are at that moment.
                context.getSource().sendFeedback(class_2561.method_43470("getExtension: " + PridaNixAPI.getExtension(ExampleExtension.class)
                    + ", getExtensions: " + PridaNixAPI.getExtensions()
                    + ", rule: " + PridaNixAPI.registrationRules().find("example:custom_packet").getPacketType()
                    + ", running: " + PridaNixAPI.isEngineRunning()
                    + ", timeout: " + PridaNixAPI.configuration().get(ConfigConstants.TRANSACTION_TIMEOUT_TICKS).intValue()));
                // 1 is the success count a Brigadier command returns.
                return 1;
            }))));
    }
}
