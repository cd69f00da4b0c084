// Stand-in for Brigadier's StringArgumentType (single words only); not the library.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String token) {
        // Bad tokens give null here; Brigadier throws a syntax exception.
        return token.matches("[0-9A-Za-z_\\-.+]+") ? token : null;
    }
}
