package com.pridanix.core.snapshot;

import com.pridanix.api.snapshot.SnapshotRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Snapshot storage with chunk position indexing.
 *
 * <p>Stores SnapshotRecord entries in a ConcurrentHashMap indexed by
 * chunk position for bulk operations per chunk.
 * Each chunk can have multiple snapshots from different transactions.
 */
public class SnapshotStorage {

    /**
     * Lists are never mutated after being stored; each change installs a fresh copy, so lists
     * already returned stay stable.
     */
    private final ConcurrentHashMap<String, List<SnapshotRecord>> storage = new ConcurrentHashMap<>();
    /**
     * Reverse index so lookup and removal by transaction touch only one chunk's list.
     */
    private final ConcurrentHashMap<UUID, String> transactionChunkIndex = new ConcurrentHashMap<>();

    /**
     * Store a snapshot record.
     */
    public synchronized void store(SnapshotRecord record) {
        String chunkKey = chunkKey(record.chunkPos());
        // compute is atomic per key; copying instead of adding in place keeps lists held by
        // readers unchanged.
        storage.compute(chunkKey, (key, list) -> {
            List<SnapshotRecord> newList = list == null ? new ArrayList<>() : new ArrayList<>(list);
            newList.add(record);
            return newList;
        });
        // A repeated transaction ID points the index at the latest chunk only.
        transactionChunkIndex.put(record.transactionId(), chunkKey);
    }

    /**
     * Retrieve a snapshot record by transaction ID.
     */
    public SnapshotRecord retrieve(UUID transactionId) {
        String chunkKey = transactionChunkIndex.get(transactionId);
        if (chunkKey == null) return null;
        List<SnapshotRecord> records = storage.get(chunkKey);
        if (records == null) return null;
        for (SnapshotRecord record : records) {
            if (record.transactionId().equals(transactionId)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Remove a snapshot by transaction ID.
     */
    public synchronized SnapshotRecord remove(UUID transactionId) {
        // Drops every record with this ID from the chunk and returns the last one found. The
        // read, filter and write of the chunk's list hold the same lock as store and removeByChunk.
        String chunkKey = transactionChunkIndex.remove(transactionId);
        if (chunkKey == null) return null;
        List<SnapshotRecord> records = storage.get(chunkKey);
        if (records == null) return null;
        SnapshotRecord found = null;
        List<SnapshotRecord> updated = new ArrayList<>();
        for (SnapshotRecord record : records) {
            if (record.transactionId().equals(transactionId)) {
                found = record;
            } else {
                updated.add(record);
            }
        }
        // Empty chunks are removed, so storage never holds an empty list.
        if (updated.isEmpty()) {
            storage.remove(chunkKey);
        } else {
            storage.put(chunkKey, updated);
        }
        return found;
    }

    /**
     * Get all snapshots for a chunk position.
     */
    public List<SnapshotRecord> getByChunk(Object chunkPos) {
        String key = chunkKey(chunkPos);
        List<SnapshotRecord> records = storage.get(key);
        return records == null ? Collections.emptyList() : Collections.unmodifiableList(records);
    }

    /**
     * Remove all snapshots for a chunk position.
     */
    public synchronized List<SnapshotRecord> removeByChunk(Object chunkPos) {
        String key = chunkKey(chunkPos);
        List<SnapshotRecord> removed = storage.remove(key);
        if (removed != null) {
            for (SnapshotRecord record : removed) {
                transactionChunkIndex.remove(record.transactionId());
            }
        }
        return removed != null ? removed : Collections.emptyList();
    }

    /**
     * Get total number of stored snapshots.
     */
    public int size() {
        // Sums without a lock, so the count may mix states from concurrent updates.
        int count = 0;
        for (List<SnapshotRecord> list : storage.values()) {
            count += list.size();
        }
        return count;
    }

    /**
     * Clear all storage.
     */
    public void clear() {
        storage.clear();
        transactionChunkIndex.clear();
    }

    /**
     * Generate a string key from a chunk position object.
     */
    private static String chunkKey(Object chunkPos) {
        // Chunks are keyed by toString(): positions with equal strings share a chunk, and null
        // shares one with a position whose string is "default".
        return chunkPos != null ? chunkPos.toString() : "default";
    }
}
