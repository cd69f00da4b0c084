// Stand-in for Fabric Loader's FabricLoader; not the loader. The stand-in client reports the mods
// through addMod. The game directory is the current directory.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Paths.get("config").toAbsolutePath();
    }

    public Collection<ModContainer> getAllMods() {
        return mods.values();
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public void addMod(String id, String version) {
        // Fabric Loader has no such method; it finds mods by scanning instead.
        mods.put(id, new ModContainer(new ModMetadata(id, new Version(version))));
    }
}
