// Stand-in for Minecraft's player argument (not served here): an online player's name.
package net.minecraft;

import com.mojang.brigadier.ArgumentType;
import com.mojang.brigadier.CommandContext;
import com.mojang.brigadier.CommandSyntaxException;
import com.mojang.brigadier.StringReader;

public final class class_2186 {
    public static ArgumentType<String> method_9305() {
        // Reads only a plain name here; Minecraft also accepts selectors such as @p.
        return StringReader::readUnquotedString;
    }

    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        String playerName = context.getArgument(name, String.class);
        class_3222 player = context.getSource().method_9211().player(playerName);
        if (player == null) {
            throw new CommandSyntaxException("No player named " + playerName + " is online");
        }
        return player;
    }
}
