/*
 * Stores objects as one JSON file per key under a storage directory, with an in-memory cache of
 * values saved or loaded. Saves and deletes take the write lock and reads take the read lock, so a
 * read never sees a half-written file from this instance; the cache is a ConcurrentHashMap because
 * loads add to it while holding only the shared read lock.
 */
package com.pridanix.core.persistence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pridanix.api.persistence.PersistenceService;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PersistenceServiceImpl implements PersistenceService {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String EXTENSION = ".json";

    private final Path storagePath;
    private final ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<>();
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    public PersistenceServiceImpl(final Path storagePath) {
        this.storagePath = storagePath;
        // Creates the directory and any missing parents; an IOException is ignored, so
        // construction succeeds even if the directory cannot be made.
        try {
            Files.createDirectories(storagePath);
        } catch (IOException e) {
        }
    }

    @Override
    public <T> void save(final String key, final T data) {
        lock.writeLock().lock();
        try {
            // The cache is filled once the file is written; a failed write throws
            // UncheckedIOException and leaves the cache as it was.
            Path filePath = resolvePath(key);
            try (FileWriter writer = new FileWriter(filePath.toFile())) {
                GSON.toJson(data, writer);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            cache.put(key, data);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public <T> Optional<T> load(final String key, final Class<T> type) {
        lock.readLock().lock();
        try {
            // A cached value is returned as stored, the same object that was saved or loaded, and
            // type.cast throws ClassCastException if it is of another type.
            if (cache.containsKey(key)) {
                return Optional.of(type.cast(cache.get(key)));
            }
            Path filePath = resolvePath(key);
            if (!Files.exists(filePath)) {
                return Optional.empty();
            }
            try (FileReader reader = new FileReader(filePath.toFile())) {
                // Gson returns null for an empty file; that gives an empty Optional and nothing is
                // cached.
                T data = GSON.fromJson(reader, type);
                if (data != null) {
                    cache.put(key, data);
                }
                return Optional.ofNullable(data);
            } catch (IOException e) {
                return Optional.empty();
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public boolean delete(final String key) {
        lock.writeLock().lock();
        try {
            // The cache entry goes first, so even when deleting the file throws and false is
            // returned, the key is no longer cached.
            cache.remove(key);
            Path filePath = resolvePath(key);
            // True only when a file existed and was removed.
            return Files.deleteIfExists(filePath);
        } catch (IOException e) {
            return false;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public boolean exists(final String key) {
        lock.readLock().lock();
        try {
            if (cache.containsKey(key)) {
                return true;
            }
            return Files.exists(resolvePath(key));
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void flush() {
    }

    private Path resolvePath(final String key) {
        // Every character outside letters, digits, underscore and hyphen becomes an underscore, so
        // the key "player:1/data" maps to player_1_data.json inside the storage directory.
        String safeName = key.replaceAll("[^a-zA-Z0-9_-]", "_");
        return storagePath.resolve(safeName + EXTENSION);
    }
}
