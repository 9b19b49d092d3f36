// Stand-in for Minecraft's command source (not served here): the console (permission level 4) or
// a player (level 0), and what it is told.
package net.minecraft;

import com.mojang.brigadier.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    /** Null for the console. */
    private final class_3222 player;
    private final int permissionLevel;

    public class_2168(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.player = player;
        // Players always get level 0 here; in Minecraft operators get their op level.
        this.permissionLevel = player == null ? 4 : 0;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    /**
     * broadcastToOps is ignored here; Minecraft can also tell operators.
     */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        receive(feedback.get().getString());
    }

    public void method_9213(class_2561 message) {
        receive("error: " + message.getString());
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command");
        }
        return player;
    }

    private void receive(String line) {
        if (player == null) {
            server.receive(line);
        } else {
            player.receive(line);
        }
    }
}
