/*
 * Holds the mod's game settings and role table and keeps them as pretty-printed JSON in the Fabric
 * config directory. load writes a default file when none exists. Otherwise it parses the file with
 * Gson, repairs the result through sanitize and writes the repaired form back. Roles sit in a map
 * keyed by normalized id, and construction and sanitize both end in ensureDefaults, which adds the
 * crewmate and detective roles and pins the crewmate amount to -1.
 */
package com.ralrofen.impostermod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;

public class ImposterConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_FILE = "imposter-mod.json";
    public static final String CREWMATE_ID = "crewmate";

    private int imposterCount = 1;
    private int countdownSeconds = 10;
    private String imposterSound = "minecraft:entity.wither.spawn";
    private WinConditions winConditions = new WinConditions();
    /**
     * Insertion order is kept, so roles() and the saved JSON list roles in the order they were
     * added.
     */
    private Map<String, RoleData> roles = new LinkedHashMap<>();

    public ImposterConfig() {
        ensureDefaults();
    }

    public static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve(CONFIG_FILE);
    }

    public static ImposterConfig load() {
        Path path = path();
        // With no file yet, the defaults are saved so a file exists to edit.
        if (!Files.exists(path)) {
            ImposterConfig config = new ImposterConfig();
            config.save();
            return config;
        }

        try (Reader reader = Files.newBufferedReader(path)) {
            ImposterConfig config = GSON.fromJson(reader, ImposterConfig.class);
            // Gson returns null for an empty file, so defaults are used instead.
            if (config == null) {
                config = new ImposterConfig();
            }
            // Saving after sanitize rewrites the file with normalized ids and filled-in blanks.
            config.sanitize();
            config.save();
            return config;
        } catch (IOException | JsonSyntaxException exception) {
            ImposterMod.LOGGER.error("Failed to load Imposter Mod config. Using defaults.", exception);
            return new ImposterConfig();
        }
    }

    public void save() {
        try {
            // The parent directory is created first in case it does not exist yet; failures are
            // only logged.
            Files.createDirectories(path().getParent());
            try (Writer writer = Files.newBufferedWriter(path())) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            ImposterMod.LOGGER.error("Failed to save Imposter Mod config.", exception);
        }
    }

    public int imposterCount() {
        return imposterCount;
    }

    public void setImposterCount(int imposterCount) {
        // Only a lower bound applies: 0 or -3 becomes 1.
        this.imposterCount = Math.max(1, imposterCount);
    }

    public int countdownSeconds() {
        return countdownSeconds;
    }

    public void setCountdownSeconds(int countdownSeconds) {
        // Clamped to 0..60, so 90 becomes 60 and -5 becomes 0.
        this.countdownSeconds = Math.max(0, Math.min(60, countdownSeconds));
    }

    public String imposterSound() {
        return imposterSound;
    }

    public WinConditions winConditions() {
        return winConditions;
    }

    public Collection<RoleData> roles() {
        // This is a view of the map, so later additions and removals show through it.
        return roles.values();
    }

    public Optional<RoleData> role(String id) {
        // The lookup normalizes its argument, so "Detective" finds "detective".
        return Optional.ofNullable(roles.get(normalizeId(id)));
    }

    public boolean addRole(String id, String displayName, int amount, String description) {
        String normalizedId = normalizeId(id);
        // Ids that normalization would change are rejected, so "Spy" fails while "spy" passes;
        // blank and duplicate ids fail too.
        if (normalizedId.isBlank() || !normalizedId.equals(id) || roles.containsKey(normalizedId)) {
            return false;
        }

        roles.put(normalizedId, new RoleData(normalizedId, displayName, sanitizeAmount(amount), description));
        return true;
    }

    public boolean removeRole(String id) {
        String normalizedId = normalizeId(id);
        // The crewmate role cannot be removed, which keeps crewmateRole from finding it missing.
        if (CREWMATE_ID.equals(normalizedId)) {
            return false;
        }
        return roles.remove(normalizedId) != null;
    }

    public RoleData crewmateRole() {
        return roles.get(CREWMATE_ID);
    }

    public static String normalizeId(String id) {
        // Lowercases, then strips anything but a-z, digits, underscore and hyphen, so "Night Owl!"
        // becomes "nightowl".
        return id == null ? "" : id.toLowerCase().replaceAll("[^a-z0-9_-]", "");
    }

    private void sanitize() {
        imposterCount = Math.max(1, imposterCount);
        setCountdownSeconds(countdownSeconds);
        if (imposterSound == null || imposterSound.isBlank()) {
            imposterSound = "minecraft:entity.wither.spawn";
        }
        if (winConditions == null) {
            winConditions = new WinConditions();
        }
        winConditions.ensureDefaults();
        if (roles == null) {
            roles = new LinkedHashMap<>();
        }

        // The map is rebuilt from the file's keys: entries whose key normalizes to blank or whose
        // value is null are dropped. The key, not the role's own id, becomes its id. If two keys
        // normalize alike, the later role replaces the earlier one.
        Map<String, RoleData> sanitizedRoles = new LinkedHashMap<>();
        roles.forEach((id, role) -> {
            String normalizedId = normalizeId(id);
            if (normalizedId.isBlank() || role == null) {
                return;
            }
            sanitizedRoles.put(normalizedId, new RoleData(
                    normalizedId,
                    blankToDefault(role.displayName(), normalizedId),
                    CREWMATE_ID.equals(normalizedId) ? -1 : sanitizeAmount(role.amount()),
                    blankToDefault(role.description(), "No description set.")
            ));
        });
        roles = sanitizedRoles;
        // Default roles deleted from the file are added back here.
        ensureDefaults();
    }

    private void ensureDefaults() {
        roles.putIfAbsent(CREWMATE_ID, new RoleData(CREWMATE_ID, "Crewmate", -1, "Find the imposters and survive."));
        roles.putIfAbsent("detective", new RoleData("detective", "Detective", 1, "Help figure out who the imposters are."));
        // Runs even when the crewmate role came from the file or from an earlier put.
        roles.get(CREWMATE_ID).setAmount(-1);
    }

    private static int sanitizeAmount(int amount) {
        return Math.max(0, amount);
    }

    private static String blankToDefault(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Boxed Booleans let a null read from JSON be seen by ensureDefaults and replaced with true.
     */
    public static class WinConditions {
        public Boolean crewmatesAllImpostersDead = true;
        public Boolean detectiveCorrectGuess = true;
        public Boolean impostersOutnumberCrewmates = true;

        private void ensureDefaults() {
            if (crewmatesAllImpostersDead == null) {
                crewmatesAllImpostersDead = true;
            }
            if (detectiveCorrectGuess == null) {
                detectiveCorrectGuess = true;
            }
            if (impostersOutnumberCrewmates == null) {
                impostersOutnumberCrewmates = true;
            }
        }
    }
}
