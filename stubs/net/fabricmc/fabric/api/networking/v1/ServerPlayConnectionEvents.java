// Stand-in for Fabric API's ServerPlayConnectionEvents (not served here): fired when a player leaves.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayConnectionEvents {
    public static final Event<Disconnect> DISCONNECT = new Event<>();

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(class_3222.Connection handler, MinecraftServer server);
    }
}
