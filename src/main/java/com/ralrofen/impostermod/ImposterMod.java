/*
 * Runs an imposter party game on the server: subcommands under "imposter" edit and persist an
 * ImposterConfig, start a round directly or after a tick-driven countdown, reveal or end it, and
 * let detectives make one guess. All round state sits in static UUID-keyed sets and maps shared by
 * the command handlers and the server event callbacks from registerEvents. A start flows from
 * start through tickCountdown to beginRound, which shuffles online players, picks imposters,
 * assigns configured roles and notifies everyone. Deaths, disconnects and guesses feed
 * markPlayerDead and checkWinConditions, and a win reveals every role and clears the round. A
 * round counts as active only while activeImposters has entries.
 */
package com.ralrofen.impostermod;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_1934;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5903;
import net.minecraft.class_5904;
import net.minecraft.class_5905;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImposterMod implements ModInitializer {
	public static final String MOD_ID = "impostermod";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	/**
	 * Loaded in onInitialize and replaced wholesale by reload; RoleData objects already stored in
	 * activeRoles keep referring to the instances from the config they were assigned from.
	 */
	private static ImposterConfig config;

	/**
	 * Filled only by beginRound; roundActive treats a non-empty set as "round running", so
	 * clearing it is what ends a round for every other check.
	 */
	private static final Set<UUID> activeImposters = new LinkedHashSet<>();
	/**
	 * Holds only non-imposter players, so revealRound and guess must consult activeImposters
	 * separately.
	 */
	private static final Map<UUID, RoleData> activeRoles = new LinkedHashMap<>();
	/**
	 * Each detective appears here after their first guess, right or wrong, which limits them to
	 * one guess per round.
	 */
	private static final Set<UUID> detectivesWhoGuessed = new LinkedHashSet<>();

	/**
	 * Every player online when beginRound ran, imposters included; the names are captured
	 * alongside so revealRound can still print players who went offline.
	 */
	private static final Set<UUID> roundPlayers = new LinkedHashSet<>();
	private static final Map<UUID, String> roundPlayerNames = new LinkedHashMap<>();
	/**
	 * Shrinks on death, on disconnect and when offline players are pruned; nothing re-adds a
	 * player who rejoins mid-round.
	 */
	private static final Set<UUID> alivePlayers = new LinkedHashSet<>();
	/**
	 * Kept by clearRoundState(false), so after a normal end these players stay in field_9219 mode
	 * until a reset or the next beginRound restores them.
	 */
	private static final Set<UUID> deadSpectators = new LinkedHashSet<>();
	/**
	 * Mode each round player had at beginRound, read back when clearRoundState restores modes.
	 */
	private static final Map<UUID, class_1934> originalGameModes = new LinkedHashMap<>();

	private static boolean countdownRunning = false;
	// Suppresses win checks while a guess is killing players, so they run once afterwards.
	private static boolean resolvingGuess = false;

	/**
	 * Counts down once per 20 ticks in tickCountdown; the round begins when it reaches zero.
	 */
	private static int countdownSecondsRemaining = 0;
	/**
	 * Ticks left until the next second elapses; reloaded to 20 each time it runs out.
	 */
	private static int countdownTickCounter = 0;
	/**
	 * tickCountdown ignores ticks from any other server instance.
	 */
	private static MinecraftServer countdownServer;

	@Override
	public void onInitialize() {
		config = ImposterConfig.load();
		registerEvents();

		// displayName is parsed with string(), so multi-word names need quotes, while description
		// and newDisplayName use greedyString and therefore must be the last argument.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				dispatcher.register(class_2170.method_9247("imposter")
						.then(class_2170.method_9247("start")
								.requires(ImposterMod::isAdmin)
								.executes(context -> start(context.getSource())))
						.then(class_2170.method_9247("set")
								.requires(ImposterMod::isAdmin)
								.then(class_2170.method_9247("imposters")
										.then(class_2170.method_9244("number", IntegerArgumentType.integer(1))
												.executes(context -> setImposters(context.getSource(), IntegerArgumentType.getInteger(context, "number")))))
								.then(class_2170.method_9247("countdown")
										.then(class_2170.method_9244("seconds", IntegerArgumentType.integer(0, 60))
												.executes(context -> setCountdown(context.getSource(), IntegerArgumentType.getInteger(context, "seconds")))))
								.then(class_2170.method_9247("winCondition")
										.then(class_2170.method_9247("crewmatesAllImpostersDead")
												.then(class_2170.method_9244("enabled", BoolArgumentType.bool())
														.executes(context -> setWinCondition(context.getSource(), "crewmatesAllImpostersDead", BoolArgumentType.getBool(context, "enabled")))))
										.then(class_2170.method_9247("detectiveCorrectGuess")
												.then(class_2170.method_9244("enabled", BoolArgumentType.bool())
														.executes(context -> setWinCondition(context.getSource(), "detectiveCorrectGuess", BoolArgumentType.getBool(context, "enabled")))))
										.then(class_2170.method_9247("impostersOutnumberCrewmates")
												.then(class_2170.method_9244("enabled", BoolArgumentType.bool())
														.executes(context -> setWinCondition(context.getSource(), "impostersOutnumberCrewmates", BoolArgumentType.getBool(context, "enabled")))))))
						.then(class_2170.method_9247("get")
								.requires(ImposterMod::isAdmin)
								.then(class_2170.method_9247("imposters")
										.executes(context -> getImposters(context.getSource())))
								.then(class_2170.method_9247("countdown")
										.executes(context -> getCountdown(context.getSource()))))
						.then(class_2170.method_9247("role")
								.requires(ImposterMod::isAdmin)
								.then(class_2170.method_9247("add")
										.then(class_2170.method_9244("id", StringArgumentType.word())
												.then(class_2170.method_9244("displayName", StringArgumentType.string())
														.then(class_2170.method_9244("amount", IntegerArgumentType.integer(0))
																.then(class_2170.method_9244("description", StringArgumentType.greedyString())
																		.executes(context -> addRole(
																				context.getSource(),
																				StringArgumentType.getString(context, "id"),
																				StringArgumentType.getString(context, "displayName"),
																				IntegerArgumentType.getInteger(context, "amount"),
																				StringArgumentType.getString(context, "description"))))))))
								.then(class_2170.method_9247("remove")
										.then(class_2170.method_9244("id", StringArgumentType.word())
												.executes(context -> removeRole(context.getSource(), StringArgumentType.getString(context, "id")))))
								.then(class_2170.method_9247("rename")
										.then(class_2170.method_9244("id", StringArgumentType.word())
												.then(class_2170.method_9244("newDisplayName", StringArgumentType.greedyString())
														.executes(context -> renameRole(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "newDisplayName"))))))
								.then(class_2170.method_9247("set")
										.then(class_2170.method_9247("amount")
												.then(class_2170.method_9244("id", StringArgumentType.word())
														.then(class_2170.method_9244("amount", IntegerArgumentType.integer(0))
																.executes(context -> setRoleAmount(context.getSource(), StringArgumentType.getString(context, "id"), IntegerArgumentType.getInteger(context, "amount"))))))
										.then(class_2170.method_9247("description")
												.then(class_2170.method_9244("id", StringArgumentType.word())
														.then(class_2170.method_9244("description", StringArgumentType.greedyString())
																.executes(context -> setRoleDescription(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "description")))))))
								.then(class_2170.method_9247("list")
										.executes(context -> listRoles(context.getSource())))
								.then(class_2170.method_9247("info")
										.then(class_2170.method_9244("id", StringArgumentType.word())
												.executes(context -> roleInfo(context.getSource(), StringArgumentType.getString(context, "id")))))
						)
						.then(class_2170.method_9247("reset")
								.requires(ImposterMod::isAdmin)
								.executes(context -> reset(context.getSource())))
						.then(class_2170.method_9247("status")
								.requires(ImposterMod::isAdmin)
								.executes(context -> status(context.getSource())))
						.then(class_2170.method_9247("reload")
								.requires(ImposterMod::isAdmin)
								.executes(context -> reload(context.getSource())))
						.then(class_2170.method_9247("reveal")
								.requires(ImposterMod::isAdmin)
								.executes(context -> reveal(context.getSource())))
						.then(class_2170.method_9247("end")
								.requires(ImposterMod::isAdmin)
								.executes(context -> endRound(context.getSource())))
						.then(class_2170.method_9247("winconditions")
								.requires(ImposterMod::isAdmin)
								.executes(context -> winConditions(context.getSource())))
						.then(class_2170.method_9247("guess")
								.then(class_2170.method_9244("player", class_2186.method_9305())
										.executes(context -> guess(context.getSource(), class_2186.method_9315(context, "player"))))))
		);
	}

	/**
	 * Validates and then either begins the round at once or arms the countdown. The same player
	 * checks are repeated in beginRound because players can leave while the countdown runs.
	 */
	private static int start(class_2168 source) {
		MinecraftServer server = source.method_9211();
		// Refusing while a countdown runs prevents a second countdown from resetting the first
		// one's counters.
		if (roundActive() || countdownRunning) {
			error(source, "A round is already active or starting.");
			return 0;
		}

		List<class_3222> players = new ArrayList<>(server.method_3760().method_14571());
		if (players.isEmpty()) {
			error(source, "No players are online.");
			return 0;
		}
		// For example, 3 configured imposters with 2 players online is refused here instead of
		// producing a round with no non-imposters.
		if (config.imposterCount() > players.size()) {
			error(source, "Configured imposters (" + config.imposterCount() + ") is higher than online players (" + players.size() + ").");
			return 0;
		}

		// With a zero countdown the round starts synchronously, and the "queued" feedback is still
		// sent afterwards.
		if (config.countdownSeconds() == 0) {
			beginRound(server);
		} else {
			countdownRunning = true;
			countdownServer = server;
			countdownSecondsRemaining = config.countdownSeconds();
			// 20 server ticks per second
			countdownTickCounter = 20;
			// The first announcement always shows, since seconds equals the configured value and
			// passes the filter in announceCountdown.
			announceCountdown(server, countdownSecondsRemaining);
		}
		feedback(source, "Round start queued.");
		return Command.SINGLE_SUCCESS;
	}

	/**
	 * Builds a new round from the players online right now and notifies them; both start and
	 * tickCountdown call it.
	 */
	private static void beginRound(MinecraftServer server) {
		// Leftovers from an earlier round are cleared, restoring its dead players' game modes, before
		// this round's sets are filled.
		clearRoundState(true, server);

		// Re-read instead of reusing start's list, because the countdown may have let players join
		// or leave.
		List<class_3222> players = new ArrayList<>(server.method_3760().method_14571());
		if (players.isEmpty() || config.imposterCount() > players.size()) {
			broadcast(server, class_2561.method_43470("Round could not start: not enough online players.")
					.method_27692(class_124.field_1061));
			// Clearing the countdown on failure lets a fresh start be issued.
			clearCountdown();
			return;
		}

		// After the shuffle the first imposterCount players become imposters and the rest get
		// roles; with 6 players and 2 imposters, indices 0 and 1 are imposters and 2 to 5 go to
		// assignRoles.
		Collections.shuffle(players);
		List<class_3222> imposters = players.subList(0, config.imposterCount());
		// Copied into its own list because assignRoles shuffles and consumes it.
		List<class_3222> rolePlayers = new ArrayList<>(players.subList(config.imposterCount(), players.size()));

		// Every player, imposters included, is recorded as a round player, alive, and with their
		// current mode for later restore.
		players.forEach(player -> {
			roundPlayers.add(player.method_5667());
			roundPlayerNames.put(player.method_5667(), player.method_5477().getString());
			alivePlayers.add(player.method_5667());
			originalGameModes.put(player.method_5667(), player.field_13974.method_14257());
		});
		imposters.forEach(player -> activeImposters.add(player.method_5667()));
		// Roles must be assigned before notifyRolePlayers, which reads them from activeRoles.
		assignRoles(rolePlayers);
		notifyImposters(imposters);
		notifyRolePlayers(rolePlayers);
		// Done once the round is populated, so countdownRunning turns false just as roundActive
		// turns true.
		clearCountdown();
		broadcast(server, class_2561.method_43470("Imposter round started.")
				.method_27695(class_124.field_1060, class_124.field_1067));
		// Checked immediately because a round can be decided on start: with
		// impostersOutnumberCrewmates on, 1 imposter and 1 other player gives 1 >= 1 and the
		// imposters win at once.
		checkWinConditions(server);
	}

	/**
	 * Not checked against the online count here; start and beginRound do that when a round is
	 * requested.
	 */
	private static int setImposters(class_2168 source, int number) {
		config.setImposterCount(number);
		config.save();
		feedback(source, "Imposter count set to " + config.imposterCount() + ".");
		return Command.SINGLE_SUCCESS;
	}

	private static int getImposters(class_2168 source) {
		neutral(source, "Configured imposters: " + config.imposterCount());
		return Command.SINGLE_SUCCESS;
	}

	private static int setCountdown(class_2168 source, int seconds) {
		config.setCountdownSeconds(seconds);
		config.save();
		feedback(source, "Countdown set to " + config.countdownSeconds() + " second(s).");
		return Command.SINGLE_SUCCESS;
	}

	private static int getCountdown(class_2168 source) {
		neutral(source, "Configured countdown: " + config.countdownSeconds() + " second(s)");
		return Command.SINGLE_SUCCESS;
	}

	/**
	 * Writes the flag straight onto the object config returns, so the following save persists it.
	 */
	private static int setWinCondition(class_2168 source, String id, boolean enabled) {
		ImposterConfig.WinConditions winConditions = config.winConditions();
		switch (id) {
			case "crewmatesAllImpostersDead" -> winConditions.crewmatesAllImpostersDead = enabled;
			case "detectiveCorrectGuess" -> winConditions.detectiveCorrectGuess = enabled;
			case "impostersOutnumberCrewmates" -> winConditions.impostersOutnumberCrewmates = enabled;
			default -> {
				error(source, "Unknown win condition.");
				return 0;
			}
		}
		config.save();
		feedback(source, "Win condition '" + id + "' set to " + enabled + ".");
		return Command.SINGLE_SUCCESS;
	}

	/**
	 * Validation and duplicate detection live in config.addRole; the reply echoes the id in its
	 * normalized form.
	 */
	private static int addRole(class_2168 source, String id, String displayName, int amount, String description) {
		if (!config.addRole(id, displayName, amount, description)) {
			error(source, "Role ID is invalid or already exists.");
			return 0;
		}
		config.save();
		feedback(source, "Added role '" + ImposterConfig.normalizeId(id) + "'.");
		return Command.SINGLE_SUCCESS;
	}

	private static int removeRole(class_2168 source, String id) {
		if (!config.removeRole(id)) {
			error(source, "Role not found, or you tried to remove the required crewmate role.");
			return 0;
		}
		config.save();
		feedback(source, "Removed role '" + ImposterConfig.normalizeId(id) + "'.");
		return Command.SINGLE_SUCCESS;
	}

	private static int renameRole(class_2168 source, String id, String displayName) {
		// The reply reads role.displayName() after the rename, so it shows the value the role
		// actually stored.
		return editRole(source, id, role -> {
			role.rename(displayName);
			feedback(source, "Renamed role '" + role.id() + "' to " + role.displayName() + ".");
		});
	}

	/**
	 * The id is normalized before comparing with CREWMATE_ID, so the check matches the same form
	 * the reply messages use.
	 */
	private static int setRoleAmount(class_2168 source, String id, int amount) {
		String normalizedId = ImposterConfig.normalizeId(id);
		if (ImposterConfig.CREWMATE_ID.equals(normalizedId)) {
			error(source, "Crewmate always fills remaining players and cannot use a fixed amount.");
			return 0;
		}
		// Changes apply to the next beginRound; roles already assigned this round are not
		// redistributed.
		return editRole(source, id, role -> {
			role.setAmount(amount);
			feedback(source, "Set role '" + role.id() + "' amount to " + role.amount() + ".");
		});
	}

	private static int setRoleDescription(class_2168 source, String id, String description) {
		return editRole(source, id, role -> {
			role.setDescription(description);
			feedback(source, "Updated role '" + role.id() + "' description.");
		});
	}

	private static int listRoles(class_2168 source) {
		neutral(source, "Configured roles:");
		// Sorted by id so the listing order does not depend on the config's storage order.
		config.roles().stream()
				.sorted(Comparator.comparing(RoleData::id))
				.forEach(role -> neutral(source, "- " + role.id() + ": " + role.displayName() + " (" + amountText(role) + ")"));
		return Command.SINGLE_SUCCESS;
	}

	private static int roleInfo(class_2168 source, String id) {
		// The Optional from config.role decides which branch replies: found roles print four
		// lines, a missing one prints an error and returns 0.
		return config.role(id).map(role -> {
			neutral(source, "Role ID: " + role.id());
			neutral(source, "Display name: " + role.displayName());
			neutral(source, "Amount: " + amountText(role));
			neutral(source, "Description: " + role.description());
			return Command.SINGLE_SUCCESS;
		}).orElseGet(() -> {
			error(source, "Role '" + ImposterConfig.normalizeId(id) + "' was not found.");
			return 0;
		});
	}

	/**
	 * Unlike endRound, this restores dead players' modes, and it also stops any pending countdown.
	 */
	private static int reset(class_2168 source) {
		clearRoundState(true, source.method_9211());
		clearCountdown();
		feedback(source, "Cleared all active imposter and role assignments.");
		return Command.SINGLE_SUCCESS;
	}

	private static int status(class_2168 source) {
		neutral(source, "Imposter Mod status:");
		neutral(source, "Configured imposters: " + config.imposterCount());
		// Imposters who are offline show as their UUID string, as playerNames falls back to it.
		neutral(source, "Active imposters: " + playerNames(source.method_9211(), activeImposters));
		neutral(source, "Active role assignments: " + activeRoles.size());
		neutral(source, "Round players: " + roundPlayers.size());
		neutral(source, "Alive players: " + alivePlayers.size());
		neutral(source, "Dead spectators: " + deadSpectators.size());
		neutral(source, "Countdown: " + (countdownRunning ? countdownSecondsRemaining + " second(s) remaining" : "not running"));
		neutral(source, "Configured roles: " + config.roles().size());
		config.roles().stream()
				.sorted(Comparator.comparing(RoleData::id))
				.forEach(role -> neutral(source, "- " + role.id() + ": " + role.displayName() + " (" + amountText(role) + ")"));
		return Command.SINGLE_SUCCESS;
	}

	private static int reload(class_2168 source) {
		// Round state is left untouched; only later lookups and win checks see the new settings.
		config = ImposterConfig.load();
		feedback(source, "Reloaded Imposter Mod config from " + ImposterConfig.path() + ".");
		return Command.SINGLE_SUCCESS;
	}

	/**
	 * Broadcasts every assignment while leaving the round running.
	 */
	private static int reveal(class_2168 source) {
		if (!roundActive()) {
			error(source, "No round is active.");
			return 0;
		}
		revealRound(source.method_9211());
		return Command.SINGLE_SUCCESS;
	}

	/**
	 * Stops whichever is running. A running round is revealed first, then cleared without
	 * restoring modes, so dead players stay in field_9219 until reset or the next round.
	 */
	private static int endRound(class_2168 source) {
		MinecraftServer server = source.method_9211();
		if (!roundActive() && !countdownRunning) {
			error(source, "No round or countdown is active.");
			return 0;
		}

		if (roundActive()) {
			broadcast(server, class_2561.method_43470("The round was ended by an operator.")
					.method_27695(class_124.field_1080, class_124.field_1067));
			revealRound(server);
		} else {
			broadcast(server, class_2561.method_43470("The round countdown was stopped by an operator.")
					.method_27695(class_124.field_1080, class_124.field_1067));
		}

		clearRoundState(false, server);
		clearCountdown();
		return Command.SINGLE_SUCCESS;
	}

	private static int winConditions(class_2168 source) {
		ImposterConfig.WinConditions winConditions = config.winConditions();
		neutral(source, "Win conditions:");
		neutral(source, "- crewmatesAllImpostersDead: " + winConditions.crewmatesAllImpostersDead);
		neutral(source, "- detectiveCorrectGuess: " + winConditions.detectiveCorrectGuess);
		neutral(source, "- impostersOutnumberCrewmates: " + winConditions.impostersOutnumberCrewmates);
		return Command.SINGLE_SUCCESS;
	}

	/**
	 * Checks run in a fixed order: active round, player source, living detective, not self, not
	 * already guessed, living round target. Only after all pass is the guess spent and resolved.
	 */
	private static int guess(class_2168 source, class_3222 target) {
		if (!roundActive()) {
			error(source, "No round is active.");
			return 0;
		}

		class_3222 detective;
		// Any exception from method_9207 becomes the refusal message, so non-player sources get a
		// normal error.
		try {
			detective = source.method_9207();
		} catch (Exception exception) {
			error(source, "Only an assigned Detective player can use this command.");
			return 0;
		}

		RoleData detectiveRole = activeRoles.get(detective.method_5667());
		// The role must have the id "detective" exactly; a renamed display name does not matter,
		// but a different id does.
		if (!alivePlayers.contains(detective.method_5667()) || detectiveRole == null || !"detective".equals(detectiveRole.id())) {
			error(source, "Only Detectives can use /imposter guess.");
			return 0;
		}
		if (detective.method_5667().equals(target.method_5667())) {
			error(source, "Detectives cannot guess themselves.");
			return 0;
		}
		if (detectivesWhoGuessed.contains(detective.method_5667())) {
			error(source, "You have already used your Detective guess.");
			return 0;
		}
		if (!roundPlayers.contains(target.method_5667()) || !alivePlayers.contains(target.method_5667())) {
			error(source, "You can only guess a living player in the current round.");
			return 0;
		}

		// Recorded before the outcome so the guess is spent whether it is right or wrong.
		detectivesWhoGuessed.add(detective.method_5667());
		MinecraftServer server = source.method_9211();

		if (activeImposters.contains(target.method_5667())) {
			resolvingGuess = true;
			// markPlayerDead skips players already in deadSpectators, so if the kill itself
			// already marked the target through the death event, this call changes nothing.
			try {
				target.method_5768(target.method_51469());
				markPlayerDead(target, server);
			} finally {
				resolvingGuess = false;
			}
			broadcast(server, class_2561.method_43470(detective.method_5477().getString())
					.method_27695(class_124.field_1065, class_124.field_1067)
					.method_10852(class_2561.method_43470(" guessed correctly! ").method_27692(class_124.field_1060))
					.method_10852(class_2561.method_43470(target.method_5477().getString()).method_27695(class_124.field_1061, class_124.field_1067))
					.method_10852(class_2561.method_43470(" was an Imposter.").method_27692(class_124.field_1060)));
			// When detectiveCorrectGuess is on, crewmates win even if other imposters are still
			// alive; otherwise the usual win check decides.
			if (config.winConditions().detectiveCorrectGuess) {
				endWithWin(server, "Crewmates", class_124.field_1060);
			} else {
				checkWinConditions(server);
			}
			return Command.SINGLE_SUCCESS;
		}

		// A wrong guess kills both the target and the detective.
		resolvingGuess = true;
		// Both players are killed and marked before any win check, so the check sees both deaths
		// together.
		try {
			target.method_5768(target.method_51469());
			detective.method_5768(detective.method_51469());
			markPlayerDead(target, server);
			markPlayerDead(detective, server);
		} finally {
			resolvingGuess = false;
		}

		broadcast(server, class_2561.method_43470(detective.method_5477().getString())
				.method_27695(class_124.field_1065, class_124.field_1067)
				.method_10852(class_2561.method_43470(" guessed incorrectly. ").method_27692(class_124.field_1061))
				.method_10852(class_2561.method_43470(target.method_5477().getString()).method_27692(class_124.field_1060))
				.method_10852(class_2561.method_43470(" was not an Imposter.").method_27692(class_124.field_1061)));
		// Runs after the broadcast, so the guess message always precedes any win announcement.
		checkWinConditions(server);
		return Command.SINGLE_SUCCESS;
	}

	/**
	 * Fixed-amount roles are dealt in config.roles() order from the front of a shuffled list, and
	 * whoever is left becomes crewmate. With 4 players, detective amount 1 and medic amount 5, the
	 * detective gets 1, the medic the other 3, and nobody is crewmate.
	 */
	private static void assignRoles(List<class_3222> players) {
		Collections.shuffle(players);
		List<class_3222> remaining = new ArrayList<>(players);

		config.roles().stream()
				.filter(role -> !role.fillsRemainingPlayers())
				.forEach(role -> {
					// Capped by the players left, so a role earlier in the order can use up
					// players that later roles then lack.
					int assignments = Math.min(role.amount(), remaining.size());
					for (int i = 0; i < assignments; i++) {
						class_3222 player = remaining.remove(0);
						activeRoles.put(player.method_5667(), role);
					}
				});

		RoleData crewmate = config.crewmateRole();
		remaining.forEach(player -> activeRoles.put(player.method_5667(), crewmate));
	}

	/**
	 * Each imposter gets a title, two chat lines, the names of the other imposters, and the
	 * configured sound at pitch 0.85.
	 */
	private static void notifyImposters(List<class_3222> imposters) {
		class_3414 sound = imposterSound();
		for (class_3222 imposter : imposters) {
			sendTitle(imposter, "IMPOSTER", class_124.field_1079, "Blend in. Survive. Eliminate suspicion.", class_124.field_1061);
			imposter.method_7353(class_2561.method_43470("You are an IMPOSTER.")
					.method_27695(class_124.field_1079, class_124.field_1067), false);
			imposter.method_7353(class_2561.method_43470("Your goal: eliminate suspicion and survive.")
					.method_27692(class_124.field_1061), false);
			String others = imposters.stream()
					.filter(other -> !other.method_5667().equals(imposter.method_5667()))
					.map(player -> player.method_5477().getString())
					.collect(Collectors.joining(", "));
			// The list is empty when there is only one imposter, so that line is skipped.
			if (!others.isBlank()) {
				imposter.method_7353(class_2561.method_43470("Other imposters: ").method_27692(class_124.field_1080)
						.method_10852(class_2561.method_43470(others).method_27692(class_124.field_1061)), false);
			}
			imposter.method_17356(sound, class_3419.field_15250, 1.0F, 0.85F);
		}
	}

	private static void notifyRolePlayers(List<class_3222> players) {
		players.forEach(player -> {
			RoleData role = activeRoles.get(player.method_5667());
			// Defensive skip; assignRoles gives every role player an entry, crewmate at least.
			if (role == null) {
				return;
			}
			sendRoleTitle(player, role);
			player.method_7353(class_2561.method_43470("Your role: ").method_27692(class_124.field_1065)
					.method_10852(class_2561.method_43470(role.displayName()).method_27695(class_124.field_1054, class_124.field_1067)), false);
			player.method_7353(class_2561.method_43470("Job: ").method_27692(class_124.field_1068)
					.method_10852(class_2561.method_43470(role.description()).method_27692(class_124.field_1068)), false);
		});
	}

	private static void revealRound(MinecraftServer server) {
		broadcast(server, class_2561.method_43470("Round results:").method_27695(class_124.field_1054, class_124.field_1067));
		List<UUID> players = new ArrayList<>(roundPlayers);
		// Sorted case-insensitively by the name recorded at beginRound, falling back to the UUID
		// string.
		players.sort(Comparator.comparing(uuid -> roundPlayerNames.getOrDefault(uuid, uuid.toString()), String.CASE_INSENSITIVE_ORDER));
		players.forEach(uuid -> {
			class_2561 roleText;
			if (activeImposters.contains(uuid)) {
				roleText = class_2561.method_43470("Imposter").method_27695(class_124.field_1061, class_124.field_1067);
			} else {
				RoleData role = activeRoles.get(uuid);
				// A missing assignment is shown as "Unassigned" and formatted like a non-detective
				// role.
				roleText = class_2561.method_43470(role == null ? "Unassigned" : role.displayName()).method_27692(revealFormatting(role));
			}
			broadcast(server,
					class_2561.method_43470("* " + roundPlayerNames.getOrDefault(uuid, uuid.toString()) + ": ").method_27692(class_124.field_1080)
							.method_10852(roleText));
		});
	}

	private static class_3414 imposterSound() {
		// Only two configured sound ids are recognized; any other value, including a misspelled
		// one, falls back to field_14792.
		return switch (config.imposterSound()) {
			case "minecraft:entity.ender_dragon.growl" -> class_3417.field_14671;
			case "minecraft:entity.warden.roar" -> class_3417.field_38075;
			default -> class_3417.field_14792;
		};
	}

	/**
	 * Does nothing without an active round. Offline players are pruned first so they count as
	 * neither side. The two tests cannot both hold, since one needs zero living imposters and the
	 * other at least one. With 2 imposters and 2 others alive, 2 >= 2 gives the imposters the win;
	 * 1 imposter and 3 others gives no result.
	 */
	private static void checkWinConditions(MinecraftServer server) {
		if (!roundActive()) {
			return;
		}
		removeOfflinePlayersFromAlive(server);

		long aliveImposters = alivePlayers.stream().filter(activeImposters::contains).count();
		long aliveNonImposters = alivePlayers.stream().filter(uuid -> !activeImposters.contains(uuid)).count();

		if (config.winConditions().crewmatesAllImpostersDead && aliveImposters == 0) {
			endWithWin(server, "Crewmates", class_124.field_1060);
			return;
		}
		// aliveImposters > 0 keeps an empty round (0 >= 0) from awarding the imposters a win when
		// the crewmate condition is disabled.
		if (config.winConditions().impostersOutnumberCrewmates && aliveImposters > 0 && aliveImposters >= aliveNonImposters) {
			endWithWin(server, "Imposters", class_124.field_1061);
		}
	}

	/**
	 * Clearing the round state last ends the round, so later death or disconnect events no longer
	 * trigger win checks.
	 */
	private static void endWithWin(MinecraftServer server, String team, class_124 color) {
		broadcast(server, class_2561.method_43470(team + " win!").method_27695(color, class_124.field_1067));
		playToAll(server, class_3417.field_15195, 1.0F, 1.0F);
		revealRound(server);
		// Modes are not restored here; deadSpectators survives for a later reset or beginRound.
		clearRoundState(false, server);
	}

	/**
	 * Ignores players outside the round and players already dead, which makes repeated calls for
	 * the same death harmless.
	 */
	private static void markPlayerDead(class_3222 player, MinecraftServer server) {
		UUID uuid = player.method_5667();
		if (!roundPlayers.contains(uuid) || deadSpectators.contains(uuid)) {
			return;
		}
		alivePlayers.remove(uuid);
		deadSpectators.add(uuid);
		player.method_7336(class_1934.field_9219);
		// During a guess the caller runs the single win check itself once every death has been
		// recorded.
		if (!resolvingGuess) {
			checkWinConditions(server);
		}
	}

	private static void removeOfflinePlayersFromAlive(MinecraftServer server) {
		// Any UUID for which method_14602 returns null is treated as offline and dropped.
		alivePlayers.removeIf(uuid -> server.method_3760().method_14602(uuid) == null);
	}

	/**
	 * Detectives get field_1065 in the reveal; every other role, and an unassigned player, gets
	 * field_1060.
	 */
	private static class_124 revealFormatting(RoleData role) {
		if (role != null && "detective".equals(role.id())) {
			return class_124.field_1065;
		}
		return class_124.field_1060;
	}

	private static boolean roundActive() {
		return !activeImposters.isEmpty();
	}

	/**
	 * Game modes are restored before the sets are cleared, because the restore reads
	 * deadSpectators and originalGameModes. Without a restore those two are kept, so a later
	 * reset can still restore them. Only online players are restored, and a dead player with no
	 * recorded mode gets field_9215.
	 */
	private static void clearRoundState(boolean restoreGameModes, MinecraftServer server) {
		if (restoreGameModes) {
			deadSpectators.forEach(uuid -> {
				class_3222 player = server.method_3760().method_14602(uuid);
				if (player != null) {
					player.method_7336(originalGameModes.getOrDefault(uuid, class_1934.field_9215));
				}
			});
			deadSpectators.clear();
			originalGameModes.clear();
		}

		// Each of these is cleared on every call, whatever restoreGameModes says.
		activeImposters.clear();
		activeRoles.clear();
		detectivesWhoGuessed.clear();
		roundPlayers.clear();
		roundPlayerNames.clear();
		alivePlayers.clear();
	}

	/**
	 * Called after a round begins, on failure, on reset and on end, so a stale countdown never
	 * fires again.
	 */
	private static void clearCountdown() {
		countdownRunning = false;
		countdownSecondsRemaining = 0;
		countdownTickCounter = 0;
		countdownServer = null;
	}

	/**
	 * Runs at the end of every server tick. With a 3-second countdown, start announces 3, then
	 * after 20 ticks 2, after 40 ticks 1, and after 60 ticks the count hits 0 and beginRound runs.
	 */
	private static void tickCountdown(MinecraftServer server) {
		if (!countdownRunning || countdownServer != server) {
			return;
		}

		countdownTickCounter--;
		if (countdownTickCounter > 0) {
			return;
		}
		countdownTickCounter = 20;
		countdownSecondsRemaining--;

		// Uses <= so the round starts even if the counter somehow passes zero.
		if (countdownSecondsRemaining <= 0) {
			beginRound(server);
		} else {
			announceCountdown(server, countdownSecondsRemaining);
		}
	}

	private static void announceCountdown(MinecraftServer server, int seconds) {
		// Announces the starting value, 10, 5, and every value from 3 down; a 30-second countdown
		// shows 30, 10, 5, 3, 2 and 1.
		if (seconds != config.countdownSeconds() && seconds != 10 && seconds != 5 && seconds > 3) {
			return;
		}

		broadcast(server, class_2561.method_43470("Round starting in " + seconds + "...")
				.method_27695(class_124.field_1054, class_124.field_1067));
		server.method_3760().method_14571().forEach(player ->
				sendTitle(player, Integer.toString(seconds), class_124.field_1054, "Round starting soon", class_124.field_1080));
	}

	/**
	 * Detective and crewmate roles get fixed titles chosen by id; any other role shows its own
	 * display name and description.
	 */
	private static void sendRoleTitle(class_3222 player, RoleData role) {
		if ("detective".equals(role.id())) {
			sendTitle(player, "DETECTIVE", class_124.field_1065, "Find the imposter. One wrong guess is deadly.", class_124.field_1054);
		} else if (ImposterConfig.CREWMATE_ID.equals(role.id())) {
			sendTitle(player, "CREWMATE", class_124.field_1060, "Find the imposter and survive.", class_124.field_1068);
		} else {
			sendTitle(player, role.displayName(), class_124.field_1060, role.description(), class_124.field_1068);
		}
	}

	private static void sendTitle(class_3222 player, class_2561 title, class_2561 subtitle) {
		// Both overloads send the same class_5905 packet first, then the title, then the subtitle.
		player.field_13987.method_14364(new class_5905(10, 70, 20));
		player.field_13987.method_14364(new class_5904(title));
		player.field_13987.method_14364(new class_5903(subtitle));
	}

	private static void sendTitle(class_3222 player, String title, class_124 titleColor, String subtitle, class_124 subtitleColor) {
		player.field_13987.method_14364(new class_5905(10, 70, 20));
		// The title is cut to 20 characters and made bold, the subtitle to 45, both through
		// fitScreenText.
		player.field_13987.method_14364(new class_5904(class_2561.method_43470(fitTitle(title)).method_27695(titleColor, class_124.field_1067)));
		player.field_13987.method_14364(new class_5903(class_2561.method_43470(fitSubtitle(subtitle)).method_27692(subtitleColor)));
	}

	private static String fitTitle(String text) {
		return fitScreenText(text, 20);
	}

	private static String fitSubtitle(String text) {
		return fitScreenText(text, 45);
	}

	// Collapses whitespace and truncates with an ellipsis so the text fits on screen.
	private static String fitScreenText(String text, int maxLength) {
		// Null or blank input yields an empty string instead of an exception.
		if (text == null || text.isBlank()) {
			return "";
		}
		String collapsed = text.trim().replaceAll("\\s+", " ");
		if (collapsed.length() <= maxLength) {
			return collapsed;
		}
		// The cut keeps maxLength - 3 characters before the ellipsis, so a 25-character title at
		// limit 20 becomes 17 characters plus "..."; the trim can shorten it further if the cut
		// lands on a space.
		return collapsed.substring(0, Math.max(0, maxLength - 3)).trim() + "...";
	}

	/**
	 * Wires the countdown to every tick and feeds deaths, respawns and disconnects into the round
	 * state.
	 */
	private static void registerEvents() {
		ServerTickEvents.END_SERVER_TICK.register(ImposterMod::tickCountdown);
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			// Only player deaths during an active round count; other entities and deaths between
			// rounds are ignored.
			if (entity instanceof class_3222 player && roundActive()) {
				markPlayerDead(player, player.method_5682());
			}
		});
		ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
			// Applied to the new player instance after a respawn. Because deadSpectators outlives
			// a round that ended without a reset, this also applies to players who died in a
			// finished round.
			if (deadSpectators.contains(newPlayer.method_5667())) {
				newPlayer.method_7336(class_1934.field_9219);
			}
		});
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			if (roundActive()) {
				// A disconnected player stays in roundPlayers and is revealed normally, but is
				// never counted alive again even after rejoining.
				alivePlayers.remove(handler.field_14140.method_5667());
				checkWinConditions(server);
			}
		});
	}

	private static void broadcast(MinecraftServer server, class_2561 message) {
		server.method_3760().method_43514(message, false);
	}

	private static void playToAll(MinecraftServer server, class_3414 sound, float volume, float pitch) {
		server.method_3760().method_14571().forEach(player ->
				player.method_17356(sound, class_3419.field_15250, volume, pitch));
	}

	/**
	 * Gates every subcommand except guess.
	 */
	private static boolean isAdmin(class_2168 source) {
		return source.method_9259(2);
	}

	/**
	 * Shared by the role edit commands: runs the edit and saves only when the role exists,
	 * otherwise replies with an error and returns 0.
	 */
	private static int editRole(class_2168 source, String id, RoleEditor editor) {
		return config.role(id).map(role -> {
			editor.edit(role);
			config.save();
			return Command.SINGLE_SUCCESS;
		}).orElseGet(() -> {
			error(source, "Role '" + ImposterConfig.normalizeId(id) + "' was not found.");
			return 0;
		});
	}

	/**
	 * Returns "none" for an empty set; offline players appear as their UUID string.
	 */
	private static String playerNames(MinecraftServer server, Set<UUID> uuids) {
		if (uuids.isEmpty()) {
			return "none";
		}
		return uuids.stream()
				.map(uuid -> {
					class_3222 player = server.method_3760().method_14602(uuid);
					return player == null ? uuid.toString() : player.method_5477().getString();
				})
				.collect(Collectors.joining(", "));
	}

	private static String amountText(RoleData role) {
		// Crewmate-style roles that fill remaining players show that instead of a number.
		return role.fillsRemainingPlayers() ? "fill remaining" : Integer.toString(role.amount());
	}

	private static void feedback(class_2168 source, String message) {
		// feedback and neutral differ only in formatting constant; error instead goes through
		// method_9213.
		source.method_9226(() -> class_2561.method_43470(message).method_27692(class_124.field_1060), false);
	}

	private static void neutral(class_2168 source, String message) {
		source.method_9226(() -> class_2561.method_43470(message).method_27692(class_124.field_1080), false);
	}

	private static void error(class_2168 source, String message) {
		source.method_9213(class_2561.method_43470(message).method_27692(class_124.field_1061));
	}

	@FunctionalInterface
	private interface RoleEditor {
		void edit(RoleData role);
	}
}
