// Stand-in for Brigadier's ArgumentType; not the library.
package com.mojang.brigadier.arguments;

/**
 * Brigadier's parse reads a StringReader and throws CommandSyntaxException instead of returning
 * null.
 */
public interface ArgumentType<T> {
    /** The value of one typed word, or null when the word is not of this type. */
    T parse(String token);
}
