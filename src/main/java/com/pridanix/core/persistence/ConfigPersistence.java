/*
 * Reads and writes a configuration map as pretty-printed JSON at one path. Loading parses the
 * file, runs the result through the migrator and validator, and returns the migrated map only when
 * validation reports no errors; saving overwrites the file. The validate methods pass straight
 * through to the same validator.
 */
package com.pridanix.core.persistence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pridanix.core.config.ConfigMigrator;
import com.pridanix.core.config.ConfigValidator;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigPersistence {

    /**
     * Gson needs this captured generic type to parse into Map<String, Object>; JSON numbers in
     * such a map come back as Double.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path configPath;
    private final ConfigMigrator migrator = new ConfigMigrator();
    private final ConfigValidator validator = new ConfigValidator();

    public ConfigPersistence(final Path configPath) {
        this.configPath = configPath;
    }

    public Map<String, Object> load() {
        // A missing file, an empty file (Gson yields null) and a read failure all give an empty
        // map; malformed JSON is not an IOException, so its Gson exception propagates.
        if (!configPath.toFile().exists()) {
            return new HashMap<>();
        }
        try (FileReader reader = new FileReader(configPath.toFile())) {
            Map<String, Object> raw = GSON.fromJson(reader, MAP_TYPE);
            if (raw == null) {
                return new HashMap<>();
            }
            Map<String, Object> migrated = migrator.migrate(raw);
            List<String> errors = validator.validateAll(migrated);
            // When the migrated map fails validation, the unmigrated map read from disk is
            // returned instead.
            if (!errors.isEmpty()) {
                return raw;
            }
            return migrated;
        } catch (IOException e) {
            return new HashMap<>();
        }
    }

    /**
     * Replaces the whole file with the given map. A failed write throws UncheckedIOException.
     */
    public void save(final Map<String, Object> config) {
        try (FileWriter writer = new FileWriter(configPath.toFile())) {
            GSON.toJson(config, writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<String> validate(final String key, final Object value) {
        return validator.validate(key, value);
    }

    public List<String> validateAll(final Map<String, Object> config) {
        return validator.validateAll(config);
    }
}
