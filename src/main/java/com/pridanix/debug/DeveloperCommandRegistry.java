/*
 * Collects developer client commands and replays each one's registration onto a Brigadier
 * dispatcher. Null commands are ignored. The copy-on-write list lets registerToDispatcher iterate
 * a snapshot while commands are added or removed.
 */
package com.pridanix.debug;

import com.mojang.brigadier.CommandDispatcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

public class DeveloperCommandRegistry {

    private final CopyOnWriteArrayList<DeveloperCommand> commands = new CopyOnWriteArrayList<>();

    public interface DeveloperCommand {
        void register(CommandDispatcher<FabricClientCommandSource> dispatcher);
    }

    public void register(DeveloperCommand command) {
        if (command != null) {
            commands.add(command);
        }
    }

    public void unregister(DeveloperCommand command) {
        // Only the first equal occurrence is removed, so a command added twice stays registered
        // once.
        commands.remove(command);
    }

    public List<DeveloperCommand> getAll() {
        // The returned list is an unmodifiable copy, so later register or unregister calls do not
        // show up in it.
        return List.copyOf(commands);
    }

    public void registerToDispatcher(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        for (DeveloperCommand cmd : commands) {
            cmd.register(dispatcher);
        }
    }
}
