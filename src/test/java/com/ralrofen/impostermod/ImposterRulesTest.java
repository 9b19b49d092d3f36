/*
 * Checks the rules the commands rest on: how an empty or broken config file is read, which role
 * ids and edits are refused, and how fixed-amount roles are filled. It also covers the countdown
 * schedule, when start is refused, the win checks and the order of the guess checks. Each test
 * types console lines and compares the exact replies.
 */
package com.ralrofen.impostermod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, as the code's comments describe them. */
class ImposterRulesTest extends ConsoleTest {
    @Test
    void anEmptyFileReadsAsDefaultsAndABrokenOneIsLeftAlone() throws IOException {
        // 30 is set first, so reading 10 back shows that the reload replaced it.
        type("imposter set countdown 30");
        // An empty file reloads as the defaults and is saved again, so the file reads 10 too.
        Files.writeString(CONFIG, "");
        type("imposter reload", "imposter get countdown");
        assertEquals("Configured countdown: 10 second(s)", lastConsoleLine());
        assertEquals(10, configFile().get("countdownSeconds").getAsInt());

        type("imposter set countdown 30");
        // A file that does not parse also gives the defaults in memory, but it is not overwritten.
        Files.writeString(CONFIG, "{ broken");
        type("imposter reload", "imposter get countdown");
        assertEquals("Configured countdown: 10 second(s)", lastConsoleLine());
        assertEquals("{ broken", Files.readString(CONFIG));
    }

    @Test
    void roleIdsMustBeNewAndNormalizedAndCrewmateStays() throws IOException {
        // These are refused in turn: an id with capitals, an id of symbols and an existing id.
        // Crewmate cannot be removed, and Crewmate with a capital still gets the crewmate-specific
        // refusal of a fixed amount.
        type("imposter role add Medic Medic 1 Heals.", "imposter role add !! Medic 1 Heals.", "imposter role add detective Sleuth 1 Looks.",
                "imposter role remove crewmate", "imposter role set amount Crewmate 2");
        String refused = "error: Role ID is invalid or already exists.";
        assertEquals(List.of(refused, refused, refused, "error: Role not found, or you tried to remove the required crewmate role.",
                "error: Crewmate always fills remaining players and cannot use a fixed amount."), consoleLines());
        assertEquals(List.of("crewmate", "detective"), List.copyOf(configFile().getAsJsonObject("roles").keySet()));
        assertEquals("Detective", configFile().getAsJsonObject("roles").getAsJsonObject("detective").get("displayName").getAsString());
    }

    @Test
    void fixedRolesFillInConfigOrderAndLongTitlesAreFitted() {
        // Of five players, one is the imposter, leaving 4 to fill. Detective comes first in config
        // order and takes 1, big asks for 5 but gets the other 3, and crewmate gets none. The
        // 26-character name shows as a shortened title.
        type("join A", "join B", "join C", "join D", "join E", "imposter set countdown 0",
                "imposter role add big \"A Very Long Role Name Here\" 5 Big job.", "imposter start");
        assertEquals(1, playersWho("Your role: Detective").size());
        assertEquals(3, playersWho("title: A Very Long Role...").size());
        assertEquals(List.of(), playersWho("Your role: Crewmate"));
    }

    @Test
    void countdownAnnouncesItsScheduleAndOnlyItsServerAdvancesIt() {
        type("join Alice", "imposter set countdown 30", "imposter start");
        // Ticking a second server 40 times must not move this console's countdown.
        MinecraftServer otherServer = new MinecraftServer(line -> { });
        for (int i = 0; i < 40; i++) {
            otherServer.tick();
        }
        // 30 seconds at 20 ticks a second is 600 ticks, announced at 30, 10, 5, 3, 2 and 1. After
        // 599 ticks the round has not started, and the 600th starts it.
        type("tick 599");
        assertEquals(List.of(30, 10, 5, 3, 2, 1), received("Alice").stream().filter(line -> line.startsWith("Round starting in "))
                .map(line -> Integer.parseInt(line.replaceAll("\\D", ""))).toList());
        assertFalse(consoleLines().contains("Imposter round started."));
        type("tick");
        assertTrue(consoleLines().contains("Imposter round started."));
    }

    @Test
    void startIsRefusedWithNobodyOnlineTooFewPlayersOrARoundUnderway() {
        // The refusals come in order: nobody online, then 2 imposters for 1 player.
        type("imposter start", "join Alice", "imposter set imposters 2", "imposter start");
        assertEquals(List.of("error: No players are online.", "Imposter count set to 2.",
                "error: Configured imposters (2) is higher than online players (1)."), consoleLines());
        String busy = "error: A round is already active or starting.";
        // The second start comes during the countdown; below, the same refusal comes while the
        // round itself runs.
        type("join Bob", "join Carol", "imposter set imposters 1", "imposter start", "imposter start");
        assertEquals(busy, lastConsoleLine());
        type("imposter end", "imposter set countdown 0", "imposter start", "imposter start");
        assertEquals(busy, lastConsoleLine());
    }

    @Test
    void winRules() {
        // A tie at the start goes to the imposters at once.
        type("join Alice", "join Bob", "imposter set countdown 0", "imposter start");
        // Index 0 is the countdown reply, so the start and the immediate win from the tie follow
        // at 1 and 2.
        assertEquals(List.of("Imposter round started.", "Imposters win!"), consoleLines().subList(1, 3));

        clearReceived();
        // The finished round allows a new start; with three players and one imposter, the
        // imposter's death gives the crewmates the win.
        type("join Carol", "imposter start");
        type("die " + playersWho("title: IMPOSTER").get(0));
        assertTrue(consoleLines().contains("Crewmates win!"));

        // With the crewmate condition off, nobody left alive is no imposter win either.
        clearReceived();
        type("imposter set winCondition crewmatesAllImpostersDead false", "imposter start");
        String imposter = playersWho("title: IMPOSTER").get(0);
        // Everyone dies, the imposter first, yet no win line appears and status still lists the
        // imposter as active.
        type("die " + imposter, "die Alice", "die Bob", "die Carol", "imposter status");
        assertFalse(consoleLines().stream().anyMatch(line -> line.endsWith(" win!")));
        assertTrue(consoleLines().containsAll(List.of("Active imposters: " + imposter, "Alive players: 0")));
    }

    @Test
    void guessChecksRunInOrderAndACorrectGuessCanLeaveTheDecisionToTheNormalChecks() {
        // A guess with no round is refused before any role check.
        type("join A", "imposter guess A");
        assertEquals(List.of("error: No round is active."), consoleLines());
        // Six players give 2 imposters, 2 detectives and 2 crewmates. With detectiveCorrectGuess
        // off, a right guess does not end the round.
        type("join B", "join C", "join D", "join E", "join F", "imposter set countdown 0", "imposter set imposters 2",
                "imposter role set amount detective 2", "imposter set winCondition detectiveCorrectGuess false", "imposter start");
        List<String> imposters = playersWho("title: IMPOSTER");
        List<String> detectives = playersWho("title: DETECTIVE");
        String crewmate = playersWho("title: CREWMATE").get(0);
        clearReceived();
        // These are refused in turn: the console, a crewmate, the detective guessing itself, that
        // detective's second guess, and the other detective's guess at the imposter the right
        // guess killed. Only the first detective's first guess goes through.
        type("imposter guess " + crewmate, crewmate + ": imposter guess " + crewmate,
                detectives.get(0) + ": imposter guess " + imposters.get(0),
                detectives.get(0) + ": imposter guess " + detectives.get(0), detectives.get(0) + ": imposter guess " + imposters.get(0),
                detectives.get(1) + ": imposter guess " + imposters.get(0));
        assertEquals(List.of("error: Only an assigned Detective player can use this command.", detectives.get(0) + " guessed correctly! "
                + imposters.get(0) + " was an Imposter."), consoleLines());
        assertEquals(List.of("error: Only Detectives can use /imposter guess."), received(crewmate).subList(0, 1));
        List<String> firstDetective = received(detectives.get(0));
        assertEquals(List.of("error: Detectives cannot guess themselves.", "error: You have already used your Detective guess."),
                firstDetective.subList(firstDetective.size() - 2, firstDetective.size()));
        assertEquals("error: You can only guess a living player in the current round.", received(detectives.get(1)).get(1));
    }
}
