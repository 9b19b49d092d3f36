// Stand-in for the Minecraft dedicated server (not served here): its player list, its console,
// its command dispatcher and its ticks. Joining, leaving, respawning and ticking fire the matching
// Fabric events, as the host does.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.CommandSyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class MinecraftServer {
    public final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    /** What the console received, in order. */
    public final List<String> received = new ArrayList<>();
    private final PlayerList playerList = new PlayerList();
    private final Consumer<String> out;

    /** Each line a receiver gets goes to out, prefixed by the receiver. */
    public MinecraftServer(Consumer<String> out) {
        this.out = out;
    }

    public PlayerList method_3760() {
        return playerList;
    }

    public class_3222 player(String name) {
        return playerList.players.stream().filter(player -> player.method_5477().getString().equals(name)).findFirst().orElse(null);
    }

    public void receive(String line) {
        received.add(line);
        print("console", line);
    }

    public void print(String receiver, String line) {
        out.accept("[" + receiver + "] " + line);
    }

    /** Runs a typed command for a player, or for the console when player is null. */
    public void run(class_3222 player, String command) {
        class_2168 source = new class_2168(this, player);
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException exception) {
            source.method_9213(class_2561.method_43470(exception.getMessage()));
        }
    }

    /** A player connects in survival; the same name always has the same UUID. */
    public void join(String name) {
        class_3222 player = new class_3222(this, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
        playerList.players.add(player);
    }

    public void leave(class_3222 player) {
        playerList.players.remove(player);
        ServerPlayConnectionEvents.DISCONNECT.fire(listener -> listener.onPlayDisconnect(player.field_13987, this));
    }

    /** The player comes back as a new player object with the same UUID and name, in survival. */
    public void respawn(class_3222 oldPlayer) {
        class_3222 newPlayer = new class_3222(this, oldPlayer.method_5667(), oldPlayer.method_5477().getString());
        playerList.players.set(playerList.players.indexOf(oldPlayer), newPlayer);
        ServerPlayerEvents.AFTER_RESPAWN.fire(listener -> listener.afterRespawn(oldPlayer, newPlayer, false));
    }

    public void tick() {
        ServerTickEvents.END_SERVER_TICK.fire(listener -> listener.onEndTick(this));
    }

    public class PlayerList {
        private final List<class_3222> players = new ArrayList<>();

        public List<class_3222> method_14571() {
            return players;
        }

        public class_3222 method_14602(UUID uuid) {
            return players.stream().filter(player -> player.method_5667().equals(uuid)).findFirst().orElse(null);
        }

        /** Sends the message to every player and the console. */
        public void method_43514(class_2561 message, boolean overlay) {
            receive(message.getString());
            players.forEach(player -> player.method_7353(message, false));
        }
    }
}
