/*
 * Keeps config values in config.json in the mod folder. init reads the file at start and sets each
 * config whose name appears in it. saveConfig writes every config's current value back,
 * pretty-printed. Values are matched by name, so unknown keys are ignored and missing ones keep
 * their defaults.
 */
package org.dorleza.figura.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dorleza.figura.FiguraMod;

/** Loads and saves {@link Configs}: a JSON file of values by config name. */
public class ConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static Path getConfigFile() {
        return FiguraMod.getFiguraDirectory().resolve("config.json");
    }

    /** Loads the saved values; a missing or unreadable file leaves the defaults. */
    public static void init() {
        Path file = getConfigFile();
        // With no file, as on a first start, the defaults stay and nothing is logged.
        if (!Files.isRegularFile(file)) return;
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Configs.Config<?> config : Configs.ALL) {
                JsonElement value = json.get(config.name);
                if (value != null) load(config, value);
            }
        } catch (Exception e) {
            FiguraMod.LOGGER.error("Failed to load the config {}", file, e);
        }
    }

    private static <T> void load(Configs.Config<T> config, JsonElement value) {
        // The target type is the default's runtime class. For example, avatar_source has an
        // Integer default, so JSON 2 becomes Integer 2.
        config.value = GSON.fromJson(value, (Class<T>) config.defaultValue.getClass());
    }

    public static void saveConfig() {
        JsonObject json = new JsonObject();
        for (Configs.Config<?> config : Configs.ALL) json.add(config.name, GSON.toJsonTree(config.value));
        try {
            Files.writeString(getConfigFile(), GSON.toJson(json), StandardCharsets.UTF_8);
        } catch (Exception e) {
            FiguraMod.LOGGER.error("Failed to save the config", e);
        }
    }
}
