// Stand-in for Brigadier's StringArgumentType (not served here): a word, a word or "quoted
// phrase", or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.ArgumentType;
import com.mojang.brigadier.CommandContext;
import com.mojang.brigadier.StringReader;

public final class StringArgumentType {
    private StringArgumentType() {
    }

    public static ArgumentType<String> word() {
        return StringReader::readUnquotedString;
    }

    public static ArgumentType<String> string() {
        return StringReader::readString;
    }

    public static ArgumentType<String> greedyString() {
        return StringReader::readRemaining;
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }
}
