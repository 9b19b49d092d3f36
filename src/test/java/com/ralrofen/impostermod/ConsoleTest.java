/*
 * Base for the console tests: before each test it deletes the saved config and builds a new
 * ServerConsole, and after each test it resets the round. Tests drive the server by typing lines
 * through type. They then read what the console and each player received, or parse the saved file
 * with configFile. clearReceived empties those lists so that later assertions see only new output.
 */
package com.ralrofen.impostermod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.ServerConsole;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the stand-in console as the README does, with no config file, in target/server.
 */
abstract class ConsoleTest {
    static final Path CONFIG = Path.of("config", "imposter-mod.json");
    ServerConsole console;

    @BeforeEach
    void startServer() throws Exception {
        Files.deleteIfExists(CONFIG);
        // The line listener ignores all output, because tests read the received lists instead.
        console = new ServerConsole(line -> { });
    }

    // Round state is static in the mod, so each test leaves none behind.
    @AfterEach
    void resetRound() {
        console.handle("imposter reset");
    }

    void type(String... lines) {
        for (String line : lines) {
            console.handle(line);
        }
    }

    void clearReceived() {
        consoleLines().clear();
        console.server.method_3760().method_14571().forEach(player -> player.received.clear());
    }

    List<String> consoleLines() {
        return console.server.received;
    }

    List<String> received(String name) {
        return console.server.player(name).received;
    }

    String lastConsoleLine() {
        // Throws if the console has received nothing yet.
        return consoleLines().get(consoleLines().size() - 1);
    }

    List<String> playersWho(String line) {
        return players(line, true);
    }

    List<String> playersWhoNot(String line) {
        return players(line, false);
    }

    /** The online players who did, or did not, receive this line. */
    private List<String> players(String line, boolean received) {
        // With received false this gives everyone who did not get the line, which the tests use to
        // pick a player who is not the imposter.
        return console.server.method_3760().method_14571().stream()
                .filter(player -> player.received.contains(line) == received)
                .map(player -> player.method_5477().getString())
                .toList();
    }

    JsonObject configFile() throws IOException {
        return JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
    }
}
