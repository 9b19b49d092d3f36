// Stand-in for Brigadier's BoolArgumentType (not served here): true or false.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.ArgumentType;
import com.mojang.brigadier.CommandContext;
import com.mojang.brigadier.CommandSyntaxException;

public final class BoolArgumentType {
    private BoolArgumentType() {
    }

    public static ArgumentType<Boolean> bool() {
        return reader -> {
            // Reads a bare word only, so a quoted "true" fails here, unlike Brigadier, which also
            // accepts it quoted.
            String text = reader.readUnquotedString();
            if (!text.equals("true") && !text.equals("false")) {
                throw new CommandSyntaxException("Expected true or false but found '" + text + "'");
            }
            return Boolean.parseBoolean(text);
        };
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }
}
