package com.pridanix.api.persistence;

import java.util.Optional;

/**
 * Persistence service for state snapshots and restoration.
 */
public interface PersistenceService {
    /**
     * Saves a state snapshot.
     */
    <T> void save(String key, T snapshot);

    /**
     * Loads a state snapshot by key and type.
     */
    <T> Optional<T> load(String key, Class<T> type);

    /**
     * Deletes a snapshot by key.
     */
    boolean delete(String key);

    /**
     * Checks if a snapshot exists.
     */
    boolean exists(String key);

    /**
     * Flushes pending data.
     */
    void flush();
}
