// Stand-in for Brigadier's CommandDispatcher; not the library. It parses typed input against the
// registered tree (literals, then word arguments, split on spaces), runs the command of the node
// the input ends on, and reports input that matches no node as an error.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /**
     * A literal already registered under the same name gains the new children instead of being
     * replaced.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) {
        ArgumentBuilder<S, ?> node = root;
        Map<String, Object> arguments = new HashMap<>();
        for (String token : input.trim().split(" +")) {
            ArgumentBuilder<S, ?> next = node.getLiteral(token);
            if (next == null) {
                next = node.getArgument();
                if (next == null || next.parse(token) == null) {
                    // This stub throws IllegalArgumentException here, where Brigadier throws its
                    // checked CommandSyntaxException.
                    throw new IllegalArgumentException("Unknown or incorrect argument at '" + token + "': " + input);
                }
                arguments.put(next.getName(), next.parse(token));
            }
            node = next;
        }
        if (node.getCommand() == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
