// Stand-in host: a dedicated server console. It starts the stand-in server, loads the mod's main
// entrypoint from fabric.mod.json as Fabric Loader does, hands the command dispatcher to the mod,
// then runs each line typed on standard input until the input ends.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3222;

public class ServerConsole {
    private static final Pattern HOST_ACTION = Pattern.compile("(join|leave|die|respawn) (\\w+)|tick(?: (\\d+))?");
    private static final Pattern PLAYER_COMMAND = Pattern.compile("(\\w+): /?(.*)");

    public final MinecraftServer server;

    public ServerConsole(Consumer<String> out) throws IOException, ReflectiveOperationException {
        Event.clearAll();
        server = new MinecraftServer(out);
        JsonObject metadata;
        // Only the first fabric.mod.json on the classpath is read, while Fabric Loader loads every
        // mod's.
        try (Reader reader = new InputStreamReader(ServerConsole.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            metadata = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // Each entry must be a plain class name here; Fabric Loader also accepts objects with an
        // adapter and value.
        for (JsonElement entrypoint : metadata.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance()).onInitialize();
        }
        // Registry access and environment are passed as null, whereas Fabric API passes real
        // values.
        CommandRegistrationCallback.EVENT.fire(listener -> listener.register(server.dispatcher, null, null));
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        ServerConsole console = new ServerConsole(System.out::println);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            console.handle(line);
        }
    }

    /** One line: join, leave, die or respawn NAME, tick [N], NAME: COMMAND, or a console command. */
    public void handle(String line) {
        String typed = line.trim();
        Matcher action = HOST_ACTION.matcher(typed);
        Matcher playerCommand = PLAYER_COMMAND.matcher(typed);
        if (typed.isEmpty()) {
            return;
        }
        if (!action.matches()) {
            if (playerCommand.matches()) {
                onPlayer(playerCommand.group(1), player -> server.run(player, playerCommand.group(2)));
            } else {
                server.run(null, typed.startsWith("/") ? typed.substring(1) : typed);
            }
        } else if (action.group(1) == null) {
            for (int i = action.group(3) == null ? 1 : Integer.parseInt(action.group(3)); i > 0; i--) {
                server.tick();
            }
        } else if (action.group(1).equals("join")) {
            if (server.player(action.group(2)) == null) {
                server.join(action.group(2));
            } else {
                server.receive("error: " + action.group(2) + " is already online");
            }
        } else {
            onPlayer(action.group(2), player -> {
                switch (action.group(1)) {
                    case "leave" -> server.leave(player);
                    case "die" -> player.method_5768(player.method_51469());
                    default -> server.respawn(player);
                }
            });
        }
    }

    private void onPlayer(String name, Consumer<class_3222> action) {
        class_3222 player = server.player(name);
        if (player == null) {
            server.receive("error: No player named " + name + " is online");
        } else {
            action.accept(player);
        }
    }
}
