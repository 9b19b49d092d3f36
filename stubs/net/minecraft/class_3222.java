// Stand-in for Minecraft's server player (not served here): a connected player who keeps, in
// order, what it receives: chat, titles, subtitles, sounds, game mode changes and its death.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.MinecraftServer;

public class class_3222 {
    public final List<String> received = new ArrayList<>();
    public final GameModes field_13974 = new GameModes();
    public final Connection field_13987 = new Connection();
    private final MinecraftServer server;
    private final UUID uuid;
    private final String name;

    public class_3222(MinecraftServer server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    public void method_7336(class_1934 gameMode) {
        field_13974.gameMode = gameMode;
        receive("game mode: " + gameMode);
    }

    public void method_7353(class_2561 message, boolean overlay) {
        receive(message.getString());
    }

    public void method_17356(class_3414 sound, class_3419 category, float volume, float pitch) {
        receive("sound: " + sound.id);
    }

    /** Kills the player; the stand-in server is its one world. */
    public void method_5768(MinecraftServer world) {
        receive("died");
        ServerLivingEntityEvents.AFTER_DEATH.fire(listener -> listener.afterDeath(this, null));
    }

    public MinecraftServer method_51469() {
        return server;
    }

    public MinecraftServer method_5682() {
        return server;
    }

    void receive(String line) {
        received.add(line);
        server.print(name, line);
    }

    public class GameModes {
        private class_1934 gameMode = class_1934.field_9215;

        public class_1934 method_14257() {
            return gameMode;
        }
    }

    /** The player's connection, which shows title packets to the player. */
    public class Connection {
        public final class_3222 field_14140 = class_3222.this;

        public void method_14364(Object packet) {
            if (packet instanceof class_5904 title) {
                receive("title: " + title.text.getString());
            } else if (packet instanceof class_5903 subtitle) {
                receive("subtitle: " + subtitle.text.getString());
            }
        }
    }
}
