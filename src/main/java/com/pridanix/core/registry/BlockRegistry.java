package com.pridanix.core.registry;

import com.pridanix.api.registration.RollbackStrategy;
import com.pridanix.core.transaction.TimeoutManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stores block transaction data, retains snapshots, and supports lookup by
 * location.
 */
public class BlockRegistry {

  // Core data structure: ConcurrentHashMap for thread-safe storage
  private final ConcurrentHashMap<String, BlockEntry> storage;

  // Statistics tracking
  private final AtomicInteger entryCount;
  /**
   * Highest entryCount ever reached; clear does not reset it.
   */
  private final AtomicInteger peakCount;
  /**
   * Counts 256 per live entry; adjusted on every insert and removal.
   */
  private final AtomicLong totalMemoryEstimate;

  /**
   * Inner class representing a block transaction entry with metadata and
   * confirmation state tracking.
   */
  public static class BlockEntry {
    private final UUID transactionId;
    private final Object worldKey; // The world identifier key
    private final Object chunkPos; // The chunk position
    private final Object blockPos; // The block position
    /**
     * Final, so rollback always restores the state captured at registration.
     */
    private final Object originalState; // Original block state (for rollback)
    private Object optimisticState; // Current optimistic state
    private final long creationTick;
    private long expiryTick;
    private RollbackStrategy rollbackStrategy;
    private boolean dirtyFlag;
    private ConfirmationState confirmationState; // Confirmation state enum

    public BlockEntry(
        UUID transactionId,
        Object worldKey,
        Object chunkPos,
        Object blockPos,
        Object originalState,
        Object optimisticState,
        long creationTick,
        long expiryTick,
        RollbackStrategy rollbackStrategy,
        boolean dirtyFlag,
        ConfirmationState confirmationState) {
      this.transactionId = transactionId;
      this.worldKey = worldKey;
      this.chunkPos = chunkPos;
      this.blockPos = blockPos;
      this.originalState = originalState;
      this.optimisticState = optimisticState;
      this.creationTick = creationTick;
      this.expiryTick = expiryTick;
      this.rollbackStrategy = rollbackStrategy;
      this.dirtyFlag = dirtyFlag;
      this.confirmationState = confirmationState;
    }

    public UUID getTransactionId() {
      return transactionId;
    }

    public Object getWorldKey() {
      return worldKey;
    }

    public Object getChunkPos() {
      return chunkPos;
    }

    public Object getBlockPos() {
      return blockPos;
    }

    public Object getOriginalState() {
      return originalState;
    }

    public Object getOptimisticState() {
      return optimisticState;
    }

    public long getCreationTick() {
      return creationTick;
    }

    public long getExpiryTick() {
      return expiryTick;
    }

    public RollbackStrategy getRollbackStrategy() {
      return rollbackStrategy;
    }

    public boolean isDirtyFlag() {
      return dirtyFlag;
    }

    public ConfirmationState getConfirmationState() {
      return confirmationState;
    }

    public void setOptimisticState(Object optimisticState) {
      this.optimisticState = optimisticState;
    }

    public void setExpiryTick(long expiryTick) {
      this.expiryTick = expiryTick;
    }

    public void setRollbackStrategy(RollbackStrategy rollbackStrategy) {
      this.rollbackStrategy = rollbackStrategy;
    }

    public void setDirtyFlag(boolean dirtyFlag) {
      this.dirtyFlag = dirtyFlag;
    }

    public void setConfirmationState(ConfirmationState confirmationState) {
      this.confirmationState = confirmationState;
    }
  }

  public BlockRegistry() {
    this.storage = new ConcurrentHashMap<>();
    this.entryCount = new AtomicInteger(0);
    this.peakCount = new AtomicInteger(0);
    this.totalMemoryEstimate = new AtomicLong(0);
  }

  /**
   * Register a block transaction entry.
   *
   * @param txId           The transaction ID
   * @param originalState  The original block state (for rollback)
   * @param optimisticState The optimistic block state
   * @param worldKey       The world identifier key
   * @param blockPos       The block position
   * @param chunkPos       The chunk position
   * @param currentTick    The current server tick
   */
  public void register(UUID txId, Object originalState, Object optimisticState,
      Object worldKey, Object blockPos, Object chunkPos, long currentTick) {
    // The key is blockPos.toString() alone; worldKey is not part of it, so equal position strings
    // in two worlds share one slot. A second register at the same position replaces the first
    // entry.
    String key = blockPos.toString();
    // New entries start OPTIMISTIC with INSTANT rollback, not dirty, and expire 100 ticks later.
    // For example, registering at tick 2000 gives expiry 2100.
    BlockEntry entry =
        new BlockEntry(
            txId,
            worldKey,
            chunkPos,
            blockPos,
            originalState,
            optimisticState,
            currentTick,
            currentTick + TimeoutManagerImpl.DEFAULT_TIMEOUT_TICKS,
            RollbackStrategy.INSTANT,
            false,
            ConfirmationState.OPTIMISTIC);

    // Insert into ConcurrentHashMap; a position already held is replaced and the figures stay as
    // they are.
    if (storage.put(key, entry) != null) {
      return;
    }

    // Update statistics
    int current = entryCount.incrementAndGet();
    // Compare-and-set loop keeps the peak monotonic under concurrency. It retries when another
    // thread moved the peak and stops once the peak is at least current.
    int peak = peakCount.get();
    while (current > peak) {
      if (peakCount.compareAndSet(peak, current)) {
        break;
      }
      peak = peakCount.get();
    }

    // Estimate memory (rough estimation)
    totalMemoryEstimate.addAndGet(256); // Rough estimate per entry
  }

  /**
   * Lookup a block entry by position.
   *
   * @param blockPos The block position to lookup
   * @return The BlockEntry or null if not found
   */
  public BlockEntry lookup(Object blockPos) {
    // Any object whose toString equals the stored key finds the entry.
    String key = blockPos.toString();
    return storage.get(key);
  }

  /**
   * Check if a block entry exists at the given position.
   *
   * @param blockPos The block position to check
   * @return true if entry exists, false otherwise
   */
  public boolean contains(Object blockPos) {
    String key = blockPos.toString();
    return storage.containsKey(key);
  }

  /**
   * Update a block entry's optimistic state.
   *
   * @param blockPos The block position
   * @param newState The new optimistic state
   */
  public void update(Object blockPos, Object newState) {
    String key = blockPos.toString();
    BlockEntry entry = storage.get(key);
    // An unknown position is silently ignored.
    if (entry != null) {
      entry.setOptimisticState(newState);
    }
  }

  /**
   * Remove a block entry by position.
   *
   * @param blockPos The block position to remove
   */
  public void remove(Object blockPos) {
    String key = blockPos.toString();
    BlockEntry removed = storage.remove(key);
    // Counters change only when an entry was actually removed.
    if (removed != null) {
      entryCount.decrementAndGet();
      totalMemoryEstimate.addAndGet(-256);
    }
  }

  /**
   * Perform rollback for a block entry (reset to original state).
   *
   * @param blockPos The block position
   */
  public void rollback(Object blockPos) {
    String key = blockPos.toString();
    BlockEntry entry = storage.get(key);
    if (entry != null) {
      // Restore original state
      entry.setOptimisticState(entry.getOriginalState());
      entry.setConfirmationState(ConfirmationState.ROLLED_BACK);
    }
  }

  /**
   * Cleanup confirmed, rolled-back and expired entries.
   *
   * @param budget The cleanup budget (number of operations to perform)
   * @return Number of entries cleaned
   */
  public int cleanup(int budget) {
    int cleaned = 0;

    // Keys are collected first and removed afterwards, so the map is not changed while being
    // iterated.
    Map<String, BlockEntry> toRemove = new HashMap<>();
    for (Map.Entry<String, BlockEntry> entry : storage.entrySet()) {
      // The budget caps entries removed, not entries scanned. A budget of 0 or less removes
      // nothing. With budget 2 and five finished entries, two are removed and three remain for a
      // later call.
      if (cleaned >= budget) break;

      BlockEntry be = entry.getValue();

      // Optimistic and orphaned entries are kept
      if (be.getConfirmationState() == ConfirmationState.CONFIRMED
          || be.getConfirmationState() == ConfirmationState.ROLLED_BACK
          || be.getConfirmationState() == ConfirmationState.EXPIRED) {
        toRemove.put(entry.getKey(), entry.getValue());
        cleaned++;
      }
    }

    // Remove entries
    for (Map.Entry<String, BlockEntry> scanned : toRemove.entrySet()) {
      // Only while the key still holds the scanned entry; one replaced or removed since is
      // left alone and not counted.
      if (!storage.remove(scanned.getKey(), scanned.getValue())) continue;
      entryCount.decrementAndGet();
      totalMemoryEstimate.addAndGet(-256);
    }

    return cleaned;
  }

  /**
   * Get registry statistics.
   *
   * @return Map with statistics keys: entryCount, peakCount, memoryEstimate, etc.
   */
  public Map<String, Number> statistics() {
    Map<String, Number> stats = new HashMap<>();
    stats.put("entryCount", entryCount.get());
    stats.put("peakCount", peakCount.get());
    stats.put("memoryEstimate", totalMemoryEstimate.get());

    // Calculate confirmation state breakdowns
    long orphaned = 0;
    long expired = 0;
    long confirmed = 0;
    long rolledBack = 0;
    long optimistic = 0;

    for (BlockEntry entry : storage.values()) {
      // Each entry lands in exactly one bucket by its current state.
      switch (entry.getConfirmationState()) {
        case ORPHANED:
          orphaned++;
          break;
        case EXPIRED:
          expired++;
          break;
        case CONFIRMED:
          confirmed++;
          break;
        case ROLLED_BACK:
          rolledBack++;
          break;
        case OPTIMISTIC:
          optimistic++;
          break;
      }
    }

    stats.put("orphaned", orphaned);
    stats.put("expired", expired);
    stats.put("confirmed", confirmed);
    stats.put("rolledBack", rolledBack);
    stats.put("optimistic", optimistic);

    return stats;
  }

  /**
   * Get the number of entries in the registry.
   *
   * @return The entry count
   */
  public int size() {
    // Reads the map directly; entryCount in statistics is the separately kept counter.
    return storage.size();
  }

  /**
   * Clear all entries from the registry.
   */
  public void clear() {
    storage.clear();
    // peakCount is deliberately left, so the historical peak survives a clear.
    entryCount.set(0);
    totalMemoryEstimate.set(0);
  }

  // --- Additional utility methods ---

  /**
   * Get a BlockEntry by block position key (convenience method).
   *
   * @param blockPosKey The block position key
   * @return The BlockEntry or null
   */
  public BlockEntry getEntry(String blockPosKey) {
    // Takes the already-stringified key, that is blockPos.toString().
    return storage.get(blockPosKey);
  }

  /**
   * Get all entries as a collection.
   *
   * @return Collection of all BlockEntries
   */
  public Collection<BlockEntry> entries() {
    // A read-only live view that reflects later changes; the entries inside stay mutable through
    // their setters.
    return Collections.unmodifiableCollection(storage.values());
  }

  /**
   * Mark an entry as orphaned.
   *
   * @param blockPosKey The block position key
   */
  public void markOrphaned(String blockPosKey) {
    BlockEntry entry = storage.get(blockPosKey);
    if (entry != null) {
      entry.setConfirmationState(ConfirmationState.ORPHANED);
    }
  }

  /**
   * Mark an entry as expired.
   *
   * @param blockPosKey The block position key
   */
  public void markExpired(String blockPosKey) {
    BlockEntry entry = storage.get(blockPosKey);
    if (entry != null) {
      entry.setConfirmationState(ConfirmationState.EXPIRED);
    }
  }

  /**
   * Mark an entry as confirmed.
   *
   * @param blockPosKey The block position key
   */
  public void confirm(String blockPosKey) {
    BlockEntry entry = storage.get(blockPosKey);
    if (entry != null) {
      entry.setConfirmationState(ConfirmationState.CONFIRMED);
    }
  }

  /**
   * Mark entries for a transaction as rolled back.
   *
   * @param txId The transaction ID
   */
  public void rollbackByTxId(UUID txId) {
    for (Map.Entry<String, BlockEntry> entry : storage.entrySet()) {
      // Every entry must carry a non-null transaction id for this scan; a null txId matches
      // nothing.
      if (entry.getValue().getTransactionId().equals(txId)) {
        // Unlike rollback, this only changes the state and does not restore originalState into
        // optimisticState.
        entry.getValue().setConfirmationState(ConfirmationState.ROLLED_BACK);
      }
    }
  }

  /**
   * Remove entries by transaction ID.
   *
   * @param txId The transaction ID
   * @return List of removed entries
   */
  public List<BlockEntry> removeByTxId(UUID txId) {
    Map<String, BlockEntry> toRemove = new HashMap<>();
    List<BlockEntry> removed = new ArrayList<>();

    // One transaction may cover many positions; every matching entry is removed and returned.
    for (Map.Entry<String, BlockEntry> entry : storage.entrySet()) {
      if (entry.getValue().getTransactionId().equals(txId)) {
        toRemove.put(entry.getKey(), entry.getValue());
        removed.add(entry.getValue());
      }
    }

    for (Map.Entry<String, BlockEntry> scanned : toRemove.entrySet()) {
      // Only while the key still holds the scanned entry; one replaced or removed since is
      // left alone and not counted.
      if (!storage.remove(scanned.getKey(), scanned.getValue())) continue;
      entryCount.decrementAndGet();
      totalMemoryEstimate.addAndGet(-256);
    }

    return removed;
  }
}
