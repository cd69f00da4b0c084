// Stand-in for Brigadier's ArgumentBuilder; not the library. A builder is also its own tree node.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.ArrayList;
import java.util.List;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final String name;
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;

    protected ArgumentBuilder(String name) {
        this.name = name;
    }

    protected abstract T getThis();

    /** The parsed value of a token, or null when the token does not fit this node. */
    public abstract Object parse(String token);

    /** A literal child of the same name as an existing one is merged into it. */
    public T then(ArgumentBuilder<S, ?> argument) {
        // Only literals merge here, whereas Brigadier's addChild merges any child with the same
        // name.
        ArgumentBuilder<S, ?> existing = argument instanceof LiteralArgumentBuilder ? getLiteral(argument.name) : null;
        if (existing == null) {
            children.add(argument);
        } else {
            argument.children.forEach(existing::then);
            if (argument.command != null) {
                existing.command = argument.command;
            }
        }
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public String getName() {
        return name;
    }

    public Command<S> getCommand() {
        return command;
    }

    public ArgumentBuilder<S, ?> getLiteral(String token) {
        return children.stream().filter(c -> c instanceof LiteralArgumentBuilder && c.name.equals(token)).findFirst().orElse(null);
    }

    public ArgumentBuilder<S, ?> getArgument() {
        // Only the first argument child is ever tried, whereas Brigadier tries each one.
        return children.stream().filter(c -> c instanceof RequiredArgumentBuilder).findFirst().orElse(null);
    }
}
