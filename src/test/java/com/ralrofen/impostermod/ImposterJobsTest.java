/*
 * Runs each operator and player command end to end through the console: config editing with set,
 * get and role, and the countdown and role announcement on start. It also covers status and
 * reveal, end and reset, reloading a hand-edited file, the detective's guess, and deaths and
 * leavers during a round. The last test checks that operator commands are refused to a player
 * without permission. Since the tests do not pick who gets which role, they find the holders by
 * the title lines the players received.
 */
package com.ralrofen.impostermod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.class_1934;
import org.junit.jupiter.api.Test;

/** One test a job, run through the console. */
class ImposterJobsTest extends ConsoleTest {
    @Test
    void startWritesTheDefaultConfig() throws IOException {
        // No command has run yet, so this is the file written when the console was built after the
        // old one was deleted; its roles come in the order crewmate, then detective.
        JsonObject config = configFile();
        assertEquals(1, config.get("imposterCount").getAsInt());
        assertEquals(10, config.get("countdownSeconds").getAsInt());
        assertEquals("{\"crewmatesAllImpostersDead\":true,\"detectiveCorrectGuess\":true,\"impostersOutnumberCrewmates\":true}",
                config.get("winConditions").toString());
        JsonObject roles = config.getAsJsonObject("roles");
        assertEquals(List.of("crewmate", "detective"), List.copyOf(roles.keySet()));
        assertEquals(-1, roles.getAsJsonObject("crewmate").get("amount").getAsInt());
        assertEquals(1, roles.getAsJsonObject("detective").get("amount").getAsInt());
    }

    @Test
    void setAndGetAreSaved() throws IOException {
        type("imposter set imposters 3");
        assertEquals(3, configFile().get("imposterCount").getAsInt());
        // Each set reply is checked together with the get that reads it back, and the file is
        // reread afterwards, so both the value in memory and the saved value are covered.
        type("imposter get imposters", "imposter set countdown 25", "imposter get countdown",
                "imposter set winCondition impostersOutnumberCrewmates false", "imposter winconditions");
        assertEquals(List.of("Imposter count set to 3.", "Configured imposters: 3", "Countdown set to 25 second(s).",
                "Configured countdown: 25 second(s)", "Win condition 'impostersOutnumberCrewmates' set to false.", "Win conditions:",
                "- crewmatesAllImpostersDead: true", "- detectiveCorrectGuess: true", "- impostersOutnumberCrewmates: false"), consoleLines());
        assertEquals(25, configFile().get("countdownSeconds").getAsInt());
        assertFalse(configFile().getAsJsonObject("winConditions").get("impostersOutnumberCrewmates").getAsBoolean());
    }

    @Test
    void roleCommandsEditTheSavedRoles() throws IOException {
        // The quoted "Field Medic" keeps its space as one display name, while rename and
        // description take the rest of the line unquoted.
        type("imposter role add medic \"Field Medic\" 2 Keeps everyone standing.", "imposter role remove detective",
                "imposter role rename medic Head Medic", "imposter role set amount medic 1", "imposter role set description medic Heals.",
                "imposter role info medic", "imposter role list");
        assertEquals(List.of("Added role 'medic'.", "Removed role 'detective'.", "Renamed role 'medic' to Head Medic.",
                "Set role 'medic' amount to 1.", "Updated role 'medic' description.", "Role ID: medic", "Display name: Head Medic",
                "Amount: 1", "Description: Heals.", "Configured roles:", "- crewmate: Crewmate (fill remaining)", "- medic: Head Medic (1)"), consoleLines());
        JsonObject roles = configFile().getAsJsonObject("roles");
        assertEquals("{\"id\":\"medic\",\"displayName\":\"Head Medic\",\"amount\":1,\"description\":\"Heals.\"}", roles.get("medic").toString());
        assertFalse(roles.has("detective"));
    }

    @Test
    void startCountsDownThenTellsEveryoneTheirRole() {
        type("join Alice", "join Bob", "join Carol", "imposter set countdown 2", "imposter start");
        // Right after start each player has the first count, a title and a subtitle, and nothing
        // else yet.
        assertEquals(List.of("Round starting in 2...", "title: 2", "subtitle: Round starting soon"), received("Bob"));
        type("tick 20");
        assertTrue(received("Bob").contains("Round starting in 1..."));
        // At 20 ticks a second, a 2-second countdown announces 1 after 20 ticks and starts the
        // round on the 40th tick: 20 + 19 = 39 ticks are not enough, and the next one is.
        type("tick 19");
        assertFalse(consoleLines().contains("Imposter round started."));
        type("tick");
        assertEquals("Imposter round started.", lastConsoleLine());
        List<String> imposters = playersWho("title: IMPOSTER");
        assertEquals(1, imposters.size());
        assertTrue(received(imposters.get(0)).containsAll(List.of("You are an IMPOSTER.", "sound: minecraft:entity.wither.spawn")));
        // Three players with one imposter and one detective leave exactly one crewmate, so each
        // role is held once.
        assertEquals(1, playersWho("Your role: Detective").size());
        assertEquals(1, playersWho("Your role: Crewmate").size());
    }

    @Test
    void statusAndRevealShowTheRound() {
        type("join Alice", "join Bob", "join Carol", "imposter set countdown 0", "imposter start");
        String imposter = playersWho("title: IMPOSTER").get(0);
        String detective = playersWho("title: DETECTIVE").get(0);
        clearReceived();
        type("imposter status", "imposter reveal");
        // Status comes first as nine lines; reveal then lists one line per player under Round
        // results:, here Alice, Bob, Carol.
        assertEquals(List.of("Imposter Mod status:", "Configured imposters: 1", "Active imposters: " + imposter, "Active role assignments: 2",
                "Round players: 3", "Alive players: 3", "Dead spectators: 0", "Countdown: not running", "Configured roles: 2"),
                consoleLines().subList(0, 9));
        List<String> reveal = consoleLines().subList(consoleLines().indexOf("Round results:") + 1, consoleLines().size());
        assertEquals(List.of("Alice", "Bob", "Carol").stream().map(name -> "* " + name + ": "
                + (name.equals(imposter) ? "Imposter" : name.equals(detective) ? "Detective" : "Crewmate")).toList(), reveal);
    }

    @Test
    void endStopsACountdownOrEndsARoundLeavingGameModes() {
        // Ending during the countdown stops it, so 200 more ticks start nothing and the stop
        // message stays last.
        type("join Alice", "join Bob", "join Carol", "join Dave", "imposter start", "imposter end", "tick 200");
        assertEquals("The round countdown was stopped by an operator.", lastConsoleLine());
        type("imposter set countdown 0", "imposter start");
        String dead = playersWhoNot("title: IMPOSTER").get(0);
        clearReceived();
        // The second end has nothing to stop. In the console list, index 0 is the end message and
        // 1 the results header, and 2 to 5 hold one result line for each of the four players, so
        // the error lands at 6.
        type("die " + dead, "imposter end", "imposter end");
        assertEquals(List.of("The round was ended by an operator.", "Round results:"), consoleLines().subList(0, 2));
        assertEquals("error: No round or countdown is active.", consoleLines().get(6));
        // Ending the round leaves the dead player's game mode as it was; only the reset below
        // gives back class_1934.field_9215.
        assertEquals(class_1934.field_9219, console.server.player(dead).field_13974.method_14257());
        type("imposter reset");
        assertEquals(class_1934.field_9215, console.server.player(dead).field_13974.method_14257());
    }

    @Test
    void resetStopsACountdownAndGivesDeadPlayersTheirGameModeBack() {
        // Reset during the countdown also cancels it, so 200 ticks start no round.
        type("join Alice", "join Bob", "join Carol", "join Dave", "imposter start", "imposter reset", "tick 200");
        assertFalse(consoleLines().contains("Imposter round started."));
        type("imposter set countdown 0", "imposter start");
        String dead = playersWhoNot("title: IMPOSTER").get(0);
        type("die " + dead, "imposter reset", "imposter status");
        // The dead player's last three lines are the death, the switch made on dying, and the
        // switch back made by reset.
        assertEquals(List.of("died", "game mode: spectator", "game mode: survival"), received(dead).subList(received(dead).size() - 3, received(dead).size()));
        assertTrue(consoleLines().containsAll(List.of("Cleared all active imposter and role assignments.", "Round players: 0")));
    }

    @Test
    void reloadReadsAHandEditedFileBackSanitized() throws IOException {
        // The hand-written file has imposterCount 0, a 90-second countdown and two ids that differ
        // only in case and a space. It also has a crewmate with a fixed amount and an id made of
        // one symbol, while descriptions and the detective are missing.
        Files.writeString(CONFIG, "{\"imposterCount\": 0, \"countdownSeconds\": 90, \"roles\": {"
                + "\"Night-Owl 2\": {\"displayName\": \"Owl\", \"amount\": 2}, \"night-owl2\": {\"displayName\": \"Late Owl\", \"amount\": -4},"
                + "\"crewmate\": {\"displayName\": \"Crew\", \"amount\": 3}, \"!\": {\"displayName\": \"Nobody\"}}}");
        type("imposter reload", "imposter get countdown");
        // The 90 seconds read back as 60.
        assertEquals(List.of("Reloaded Imposter Mod config from " + CONFIG.toAbsolutePath() + ".", "Configured countdown: 60 second(s)"), consoleLines());
        JsonObject config = configFile();
        // Of the two similar ids only night-owl2 survives, with Late Owl as its name and its -4
        // raised to 0. The ! entry is dropped, crewmate goes back to -1, missing descriptions get
        // the default text, and detective is added after the file's roles. This cleaned result is
        // what gets saved.
        assertEquals(1, config.get("imposterCount").getAsInt());
        JsonObject roles = config.getAsJsonObject("roles");
        assertEquals(List.of("night-owl2", "crewmate", "detective"), List.copyOf(roles.keySet()));
        assertEquals("{\"id\":\"night-owl2\",\"displayName\":\"Late Owl\",\"amount\":0,\"description\":\"No description set.\"}",
                roles.get("night-owl2").toString());
        assertEquals("{\"id\":\"crewmate\",\"displayName\":\"Crew\",\"amount\":-1,\"description\":\"No description set.\"}",
                roles.get("crewmate").toString());
    }

    @Test
    void detectiveGuessesRightOrWrong() {
        type("join Alice", "join Bob", "join Carol", "imposter set countdown 0", "imposter start");
        String imposter = playersWho("title: IMPOSTER").get(0);
        String detective = playersWho("title: DETECTIVE").get(0);
        // A player runs a command by typing "name: line". A right guess ends the round for the
        // crewmates and kills the imposter.
        type(detective + ": imposter guess " + imposter);
        assertTrue(consoleLines().containsAll(List.of(detective + " guessed correctly! " + imposter + " was an Imposter.", "Crewmates win!",
                "Round results:")));
        assertTrue(received(imposter).contains("died"));

        clearReceived();
        // The first round has ended, so a new one starts without reset, and clearReceived above
        // lets the title lookups see only this round.
        type("imposter start");
        String crewmate = playersWho("Your role: Crewmate").get(0);
        String secondDetective = playersWho("title: DETECTIVE").get(0);
        type(secondDetective + ": imposter guess " + crewmate);
        // A wrong guess kills both the detective and the guessed crewmate, which with three
        // players leaves only the imposter alive, and the imposters win.
        assertTrue(consoleLines().containsAll(List.of(secondDetective + " guessed incorrectly. " + crewmate + " was not an Imposter.", "Imposters win!")));
        assertTrue(received(secondDetective).contains("died") && received(crewmate).contains("died"));
    }

    @Test
    void deathsRespawnsAndLeaversDuringARound() {
        type("join Alice", "join Bob", "join Carol", "join Dave", "imposter set countdown 0", "imposter start");
        List<String> others = playersWhoNot("title: IMPOSTER");
        // Dying twice switches the player to spectator only once. With four players that leaves 3
        // alive and 1 dead, and the imposter against two living players is not yet a win.
        type("die " + others.get(0), "die " + others.get(0), "imposter status");
        assertEquals(1, received(others.get(0)).stream().filter("game mode: spectator"::equals).count());
        assertTrue(consoleLines().containsAll(List.of("Alive players: 3", "Dead spectators: 1")));
        assertFalse(consoleLines().contains("Imposters win!"));

        type("respawn " + others.get(0));
        // After respawn this player's list holds that single line: the player is put back into
        // spectator.
        assertEquals(List.of("game mode: spectator"), received(others.get(0)));
        // With one player dead and one gone, the imposter and one living player remain; that tie
        // goes to the imposters.
        type("leave " + others.get(1));
        assertTrue(consoleLines().contains("Imposters win!"));
    }

    @Test
    void playersWithoutPermissionDoNotGetOperatorCommands() throws IOException {
        type("join Bob", "Bob: imposter set countdown 5", "Bob: imposter start", "Bob: imposter reload");
        // Each of Bob's three operator commands is answered as unknown, so none runs: nothing
        // reaches the console and the saved countdown stays at the default 10.
        assertEquals(3, received("Bob").stream().filter(line -> line.startsWith("error: Unknown command")).count());
        assertEquals(List.of(), consoleLines());
        assertEquals(10, configFile().get("countdownSeconds").getAsInt());
    }
}
