// Stand-in for Brigadier's IntegerArgumentType (not served here): a whole number within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.ArgumentType;
import com.mojang.brigadier.CommandContext;
import com.mojang.brigadier.CommandSyntaxException;

public final class IntegerArgumentType {
    private IntegerArgumentType() {
    }

    public static ArgumentType<Integer> integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static ArgumentType<Integer> integer(int min, int max) {
        return reader -> {
            // Takes everything up to a space, unlike Brigadier, which reads only digits, '-' and
            // '.' and stops before any other character.
            String text = reader.readUnquotedString();
            int value;
            try {
                value = Integer.parseInt(text);
            } catch (NumberFormatException exception) {
                throw new CommandSyntaxException("Expected a whole number but found '" + text + "'");
            }
            if (value < min || value > max) {
                throw new CommandSyntaxException("Integer must be " + (value < min ? "at least " + min : "at most " + max) + ", found " + value);
            }
            return value;
        };
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }
}
