/*
 * Keeps the mod's effective settings in one map built from layers: built-in defaults, then known
 * keys read from pridanix.json in the Fabric config directory, then version, user and runtime
 * overrides applied in that order so that the later layer wins. set validates a change, writes it
 * into the effective map, notifies listeners for that key and writes the whole map back to the
 * file. Only keys in knownKeys are read from the file or accepted by set, and registerKey extends
 * that set at runtime. Both constructors build the defaults and load the file before returning,
 * and reload also announces the change on the event bus when one was given.
 */
package com.pridanix.core.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.pridanix.api.config.ConfigChangeListener;
import com.pridanix.api.config.ConfigKey;
import com.pridanix.api.config.ConfigService;
import com.pridanix.api.events.EventBus;
import com.pridanix.core.config.ConfigMigrator;
import com.pridanix.core.config.ConfigValidator;
import com.pridanix.core.events.ConfigurationReloadEvent;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.loader.api.FabricLoader;

public class ConfigServiceImpl implements ConfigService {

    /**
     * Gson reads JSON numbers into an Object map as Double, so a stored 100 comes back as 100.0;
     * load turns it back into the type of the key's default.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();
    /**
     * Pretty printing makes save write indented, multi-line JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Effective values that get reads; the other value maps are sources that load or
     * applyOverrides copy into it.
     */
    private final Map<String, Object> config = new ConcurrentHashMap<>();
    private final Map<String, Object> defaults = new ConcurrentHashMap<>();
    /**
     * Override layers persist across load and reload, since load rebuilds only config; reset is
     * the only method that empties them.
     */
    private final Map<String, Object> versionOverrides = new ConcurrentHashMap<>();
    private final Map<String, Object> userOverrides = new ConcurrentHashMap<>();
    private final Map<String, Object> runtimeOverrides = new ConcurrentHashMap<>();
    private final Map<String, List<ConfigChangeListener>> listeners = new ConcurrentHashMap<>();
    private final Path configPath;
    private final ConfigMigrator migrator = new ConfigMigrator();
    private final ConfigValidator validator = new ConfigValidator();
    private final EventBus eventBus;
    private final Set<String> knownKeys = new HashSet<>();
    private final Set<String> overriddenKeys = new HashSet<>();

    public ConfigServiceImpl() {
        this.configPath = FabricLoader.getInstance().getConfigDir().resolve("pridanix.json");
        // Without an event bus, reload still reloads but publishes nothing.
        this.eventBus = null;
        setDefaults();
        load();
    }

    public ConfigServiceImpl(EventBus eventBus) {
        this.configPath = FabricLoader.getInstance().getConfigDir().resolve("pridanix.json");
        this.eventBus = eventBus;
        setDefaults();
        load();
    }

    private void setDefaults() {
        defaults.put("pridanix.enabled", true);
        defaults.put("pridanix.transaction_timeout_ticks", 100);
        defaults.put("pridanix.max_pending_transactions", 1000);
        defaults.put("pridanix.adaptive_timeout", true);
        defaults.put("pridanix.debug_overlay_enabled", false);
        defaults.put("pridanix.aggressiveness", 0.5);
        defaults.put("pridanix.log_level", "INFO");
        defaults.put("pridanix.rollback_strategy", "ANIMATED");
        defaults.put("pridanix.render_interpolation", true);
        // The initial known keys are exactly these built-in defaults.
        knownKeys.addAll(defaults.keySet());
        applyOverrides();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        Object value = config.get(key);
        if (value == null) return defaultValue;
        // The cast is unchecked, so asking for a type other than the stored one fails with
        // ClassCastException at the caller's assignment, not here; reading a stored Integer as a
        // Long is one such case.
        return (T) value;
    }

    @Override
    public <T> T get(ConfigKey<T> key) {
        return get(key.name(), key.defaultValue());
    }

    @Override
    public void set(String key, Object value) {
        // Unknown keys, values the validator reports errors for, a negative timeout and a
        // non-positive pending limit are all dropped silently, with nothing saved and no listener
        // called.
        if (!knownKeys.contains(key)) return;

        List<String> errors = validator.validate(key, value);
        if (!errors.isEmpty()) return;

        if (value instanceof Number n) {
            // For example, set("pridanix.transaction_timeout_ticks", -1) returns here while 0 is
            // accepted; a max_pending_transactions of 0 is rejected.
            if (key.equals("pridanix.transaction_timeout_ticks") && n.intValue() < 0) return;
            if (key.equals("pridanix.max_pending_transactions") && n.intValue() <= 0) return;
        }

        Object oldValue = config.put(key, value);
        // Listeners fire only when a previous value existed and differs by equals; setting the
        // same value again still saves the file.
        if (oldValue != null && !oldValue.equals(value)) {
            notifyListeners(key, oldValue, value);
        }
        // save writes the whole effective map, override values included, not just this key.
        save();
    }

    @Override
    public void save() {
        try (FileWriter writer = new FileWriter(configPath.toFile())) {
            // Write errors are swallowed, so a failed save gives the caller no signal.
            GSON.toJson(config, writer);
        } catch (IOException ignored) {}
    }

    @Override
    public void load() {
        config.clear();
        // Starting from a copy of the defaults means a key absent from the file falls back to its
        // default instead of keeping the value it had before the reload.
        config.putAll(defaults);

        if (!configPath.toFile().exists()) {
            save();
            return;
        }

        try (FileReader reader = new FileReader(configPath.toFile())) {
            Map<String, Object> loaded = GSON.fromJson(reader, MAP_TYPE);
            if (loaded != null) {
                // Migration runs on the whole raw map before the known-key filter; keys still
                // unknown afterwards are dropped and vanish from the file on the next save.
                Map<String, Object> migrated = migrator.migrate(loaded);
                for (Map.Entry<String, Object> entry : migrated.entrySet()) {
                    if (knownKeys.contains(entry.getKey())) {
                        // Numbers come back as Double; they take the type of the key's default.
                        Object value = entry.getValue();
                        // intValue truncates, so a hand-edited 2.9 for an Integer key loads as 2;
                        // keys with Double defaults, such as aggressiveness, keep the Double.
                        if (value instanceof Number n && defaults.get(entry.getKey()) instanceof Integer) value = n.intValue();
                        if (value instanceof Number n && defaults.get(entry.getKey()) instanceof Long) value = n.longValue();
                        config.put(entry.getKey(), value);
                    }
                }
            }
        } catch (IOException | JsonParseException ignored) {
            // A file that cannot be read or parsed leaves the defaults in place.
        }

        // Overrides are laid over the file values, so an override wins over whatever the file
        // holds for that key.
        applyOverrides();
    }

    @Override
    public void reload() {
        load();
        if (eventBus != null) {
            eventBus.publish(new ConfigurationReloadEvent());
        }
    }

    @Override
    public void reset() {
        // Every layer and the known keys are cleared, including keys added by registerKey, which
        // must be registered again; listeners are kept, and the file is rewritten with only the
        // built-in defaults.
        config.clear();
        defaults.clear();
        versionOverrides.clear();
        userOverrides.clear();
        runtimeOverrides.clear();
        knownKeys.clear();
        overriddenKeys.clear();
        setDefaults();
        save();
    }

    @Override
    public void addListener(String key, ConfigChangeListener listener) {
        // CopyOnWriteArrayList lets notifyListeners iterate a snapshot, so a listener added during
        // a notification is not called in that round.
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void setVersionOverride(String key, Object value) {
        versionOverrides.put(key, value);
        // Each override setter reapplies all three layers in order, so a version override set
        // after a user override for the same key does not replace the user value.
        applyOverrides();
    }

    public void setUserOverride(String key, Object value) {
        userOverrides.put(key, value);
        applyOverrides();
    }

    public void setRuntimeOverride(String key, Object value) {
        runtimeOverrides.put(key, value);
        applyOverrides();
    }

    /**
     * registerKey does not read the file, so a stored value for a key registered after loading is
     * picked up only on the next load; an effective value already present is kept.
     */
    public void registerKey(ConfigKey<?> key) {
        knownKeys.add(key.name());
        defaults.put(key.name(), key.defaultValue());
        if (!config.containsKey(key.name())) {
            config.put(key.name(), key.defaultValue());
        }
    }

    private void applyOverrides() {
        config.putAll(versionOverrides);
        config.putAll(userOverrides);
        config.putAll(runtimeOverrides);
    }

    private void notifyListeners(String key, Object oldValue, Object newValue) {
        List<ConfigChangeListener> list = listeners.get(key);
        if (list != null) {
            for (ConfigChangeListener listener : list) {
                // Each listener's exception is swallowed so that one failing listener does not
                // stop the rest from being called.
                try {
                    listener.onChanged(key, oldValue, newValue);
                } catch (Exception ignored) {}
            }
        }
    }

    public ConfigValidator getValidator() { return validator; }
    public ConfigMigrator getMigrator() { return migrator; }
    /**
     * Returns an unmodifiable copy of the key set.
     */
    public Set<String> getKnownKeys() { return Set.copyOf(knownKeys); }
}
