package com.pridanix.core.transaction;

import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.TransactionQueueManager;
import com.pridanix.api.registration.TransactionState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe transaction queue with primary storage, multimap indexes, and a
 * priority-based timeout queue.
 *
 * <p>Architecture:
 * <ol>
 *   <li><b>Primary storage</b> - {@link ConcurrentHashMap}&lt;UUID, ActionTransaction&gt;
 *       holds every pending transaction.</li>
 *   <li><b>Secondary indexes</b> - multimap views maintained on every
 *       enqueue and removal for lookups by position, entity, or inventory slot.</li>
 *   <li><b>Timeout queue</b> - {@link PriorityBlockingQueue} of expiry entries sorted by
 *       absolute nanosecond deadline, processed in {@link #onTick()}.</li>
 * </ol>
 *
 * <p>World-change edge case: when a player switches worlds, all transactions tied to
 * another world are invalidated and removed.
 */
public class TransactionQueueManagerImpl implements TransactionQueueManager {

    /** Primary storage: every pending transaction keyed by UUID. */
    private final ConcurrentHashMap<UUID, ActionTransaction> primaryStorage = new ConcurrentHashMap<>();

    /** Secondary index by position (block pos string). */
    private final ConcurrentHashMap<String, List<UUID>> positionMultimap = new ConcurrentHashMap<>();

    /** Secondary index by entity ID. */
    private final ConcurrentHashMap<UUID, List<UUID>> entityMultimap = new ConcurrentHashMap<>();

    /** Secondary index by inventory slot (if applicable). */
    private final ConcurrentHashMap<Integer, List<UUID>> slotMultimap = new ConcurrentHashMap<>();

    /** Timeout queue: priority queue ordered by expiry time (nanos). Entries: [transactionId, deadlineNanos] */
    private final PriorityBlockingQueue<TimeoutEntry> timeoutQueue = new PriorityBlockingQueue<>(
            11, Comparator.comparingLong(TimeoutEntry::deadline)
    );

    /** Diagnostic collector. */
    private final QueueDiagnostics diagnostics = new QueueDiagnostics();

    /** Monotonically increasing sequence number for ordering. */
    private final AtomicLong sequenceGenerator = new AtomicLong(0);

    // Metrics
    private final AtomicInteger pendingCount = new AtomicInteger(0);
    private final AtomicInteger peakPending = new AtomicInteger(0);
    private final AtomicLong enqueueCount = new AtomicLong(0);
    private final AtomicInteger expiredCount = new AtomicInteger(0);

    // Default maximum queue size
    private static final int DEFAULT_MAX_QUEUE_SIZE = 10_000;
    private final int maxQueueSize;

    public TransactionQueueManagerImpl() {
        this(DEFAULT_MAX_QUEUE_SIZE);
    }

    public TransactionQueueManagerImpl(int maxQueueSize) {
        this.maxQueueSize = maxQueueSize;
    }

    // ------------------------------------------------------------------
    // TransactionQueueManager API
    // ------------------------------------------------------------------

    @Override
    public void enqueue(ActionTransaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("transaction must not be null");
        }
        // The duplicate check covers stored transactions only, so an ID can be enqueued again once
        // it has been removed.
        if (primaryStorage.containsKey(transaction.getId())) {
            throw new IllegalArgumentException("Duplicate transaction ID: " + transaction.getId());
        }
        // The limit is checked against pendingCount, not primaryStorage.size(). With maxQueueSize
        // of 0 or less, every enqueue fails.
        if (pendingCount.get() >= maxQueueSize) {
            throw new IllegalStateException(
                    "Queue overflow: max " + maxQueueSize + " transactions"
            );
        }

        validateTransaction(transaction);

        // Advance sequence counter
        sequenceGenerator.incrementAndGet();

        // Transition to WAITING_FOR_SERVER
        if (transaction instanceof ActionTransactionImpl impl) {
            // The transition happens before the transaction is stored or indexed, so if it throws,
            // nothing is stored but the sequence counter has already advanced.
            impl.transition(TransactionState.WAITING_FOR_SERVER);
        }

        // Add to primary
        primaryStorage.put(transaction.getId(), transaction);

        // Index in multimaps
        indexTransaction(transaction);

        // Schedule timeout
        long timeoutNanos = transaction.getTimeoutTicks() * TimeoutManagerImpl.TICK_NANOS;
        // Deadline is an absolute System.nanoTime value, e.g. 20 ticks * 50_000_000 ns =
        // 1_000_000_000 ns, so the transaction expires one second after enqueue.
        long deadline = System.nanoTime() + timeoutNanos;
        timeoutQueue.offer(new TimeoutEntry(transaction.getId(), deadline));

        // Update metrics
        int current = pendingCount.incrementAndGet();
        // Retries only while this thread's count exceeds the stored peak; if another thread has
        // already stored an equal or higher peak, the loop exits without writing. E.g. peak 5,
        // current 6 sets peak to 6.
        for (int peak = peakPending.get(); current > peak && !peakPending.compareAndSet(peak, current); peak = peakPending.get()) {
            // CAS loop to update peak
        }
        enqueueCount.incrementAndGet();
        diagnostics.recordEnqueue();
    }

    @Override
    public ActionTransaction dequeue() {
        // Return the first terminal transaction found in primary storage
        for (var entry : primaryStorage.entrySet()) {
            ActionTransaction txn = entry.getValue();
            TransactionState state = txn.getState();
            if (state == TransactionState.CONFIRMED
                    || state == TransactionState.ROLLED_BACK
                    || state == TransactionState.DESTROYED) {
                // ConcurrentHashMap iterators tolerate removal during iteration. The transaction
                // returned is the first terminal one in map iteration order, not enqueue order.
                remove(entry.getKey());
                return txn;
            }
        }
        return null;
    }

    @Override
    public ActionTransaction peek() {
        // Returns the first WAITING_FOR_SERVER transaction in map iteration order, with no
        // ordering by sequence or deadline.
        for (ActionTransaction txn : primaryStorage.values()) {
            TransactionState state = txn.getState();
            if (state == TransactionState.WAITING_FOR_SERVER) {
                return txn;
            }
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        return primaryStorage.isEmpty();
    }

    @Override
    public int size() {
        return primaryStorage.size();
    }

    @Override
    public void clear() {
        primaryStorage.clear();
        positionMultimap.clear();
        entityMultimap.clear();
        slotMultimap.clear();
        timeoutQueue.clear();
        // pendingCount is reset to match the emptied storage; peakPending, enqueueCount,
        // expiredCount and the sequence counter are kept.
        pendingCount.set(0);
        diagnostics.reset();
    }

    @Override
    public Collection<ActionTransaction> getExpired() {
        List<ActionTransaction> expired = new ArrayList<>();
        for (ActionTransaction txn : primaryStorage.values()) {
            TransactionState state = txn.getState();
            if (state == TransactionState.CONFIRMED
                    || state == TransactionState.ROLLED_BACK
                    || state == TransactionState.DESTROYED) {
                expired.add(txn);
            }
        }

        // Remove expired entries from indexes and storage
        for (ActionTransaction txn : expired) {
            remove(txn.getId());
            // DESTROYED transactions are counted as expired here, unlike in processExpiries.
            expiredCount.incrementAndGet();
            diagnostics.recordExpired();
        }

        return Collections.unmodifiableList(expired);
    }

    // ------------------------------------------------------------------
    // Timeout processing
    // ------------------------------------------------------------------

    /**
     * Process timeout entries, remove completed transactions and repair the position index.
     */
    public void onTick() {
        // Order matters: expiries run first so that timed-out transactions are already ROLLED_BACK
        // when removeCompleted runs and are dropped in the same tick, and the index check then
        // sees only survivors.
        processExpiries();
        removeCompleted();
        verifyIndexIntegrity();
    }

    private void processExpiries() {
        long now = System.nanoTime();
        while (!timeoutQueue.isEmpty()) {
            TimeoutEntry entry = timeoutQueue.peek();
            if (entry == null) {
                break;
            }
            // The queue is ordered by deadline, so the first entry not yet due means every later
            // entry is also not due and the scan can stop.
            if (now < entry.deadline()) {
                break; // Not yet expired
            }
            timeoutQueue.poll();

            UUID id = entry.transactionId();
            ActionTransaction txn = primaryStorage.get(id);
            // remove() never purges timeoutQueue, so entries for removed or cleared transactions
            // stay until their deadline and are dropped here.
            if (txn == null) {
                continue; // Already removed
            }

            TransactionState state = txn.getState();
            // Only CONFIRMED and ROLLED_BACK skip the rollback; any other state, DESTROYED
            // included, goes on to the transition attempt below.
            if (state == TransactionState.CONFIRMED
                    || state == TransactionState.ROLLED_BACK) {
                // Already terminal - just count it
                expiredCount.incrementAndGet();
                // This path increments expiredCount but does not call diagnostics.recordExpired,
                // so the two counts can differ.
                continue;
            }

            // Transition to ROLLED_BACK on timeout
            if (txn instanceof ActionTransactionImpl impl) {
                // A rejected transition is swallowed so one transaction cannot stop the rest of
                // the due entries from being drained. The transaction stays in primary storage;
                // removeCompleted removes it only if it is now terminal.
                try {
                    impl.transition(TransactionState.ROLLED_BACK);
                } catch (IllegalStateException e) {
                    // May already be in a terminal state from another path
                }
            }
            expiredCount.incrementAndGet();
            diagnostics.recordExpired();
        }
    }

    private void removeCompleted() {
        // IDs are collected first and removed afterwards, so removal does not run inside the
        // storage scan.
        List<UUID> toRemove = new ArrayList<>();
        for (var entry : primaryStorage.entrySet()) {
            TransactionState state = entry.getValue().getState();
            if (state == TransactionState.CONFIRMED
                    || state == TransactionState.ROLLED_BACK
                    || state == TransactionState.DESTROYED) {
                toRemove.add(entry.getKey());
            }
        }
        for (UUID id : toRemove) {
            remove(id);
        }
    }

    /**
     * Remove a transaction from all storage and indexes.
     */
    public void remove(UUID id) {
        ActionTransaction txn = primaryStorage.remove(id);
        if (txn != null) {
            deindexTransaction(txn);
            pendingCount.decrementAndGet();
        }
    }

    // ------------------------------------------------------------------
    // Disconnect and world-change handling
    // ------------------------------------------------------------------

    /**
     * Called on player disconnect. Transitions transactions waiting for the
     * server to ROLLED_BACK, then clears the queue.
     */
    public void onDisconnect() {
        // Values are copied first so the transitions run over a fixed list before clear() drops
        // everything, whatever its state.
        List<ActionTransaction> all = new ArrayList<>(primaryStorage.values());
        for (ActionTransaction txn : all) {
            if (txn instanceof ActionTransactionImpl impl) {
                TransactionState state = impl.getState();
                if (state == TransactionState.WAITING_FOR_SERVER) {
                    try {
                        impl.transition(TransactionState.ROLLED_BACK);
                    } catch (IllegalStateException e) {
                        // Skip if transition fails
                    }
                }
            }
        }
        clear();
    }

    /**
     * Called when the player changes worlds. Invalidates and removes all
     * transactions tied to a different world.
     *
     * @param newWorldId the new world identifier
     */
    public void onWorldChange(String newWorldId) {
        List<UUID> toRemove = new ArrayList<>();
        for (var entry : primaryStorage.entrySet()) {
            ActionTransaction txn = entry.getValue();
            String txnWorldId = txn.getWorldId();
            // Transactions with a null world ID are never removed on a world change.
            if (txnWorldId != null && !txnWorldId.equals(newWorldId)) {
                toRemove.add(entry.getKey());
            }
        }
        for (UUID id : toRemove) {
            // Re-read because the transaction may have been removed since it was collected;
            // remove() below is a no-op in that case.
            ActionTransaction txn = primaryStorage.get(id);
            if (txn != null && txn instanceof ActionTransactionImpl impl) {
                try {
                    impl.transition(TransactionState.ROLLED_BACK);
                } catch (IllegalStateException ignored) {
                    // Already terminal
                }
            }
            remove(id);
            expiredCount.incrementAndGet();
        }
    }

    // ------------------------------------------------------------------
    // Validation
    // ------------------------------------------------------------------

    private void validateTransaction(ActionTransaction transaction) {
        // Runs before any counter or storage change, so a rejected transaction leaves no trace.
        if (transaction.getId() == null) {
            throw new IllegalArgumentException("Transaction ID must not be null");
        }
        if (transaction.getActionType() == null) {
            throw new IllegalArgumentException("Action type must not be null");
        }
    }

    // ------------------------------------------------------------------
    // Indexing
    // ------------------------------------------------------------------

    /**
     * Index lists are copy-on-write, so the views handed out can be read while they change, and
     * indexing and de-indexing hold one lock, so no id is added to a list as it is dropped.
     */
    private synchronized void indexTransaction(ActionTransaction transaction) {
        UUID txId = transaction.getId();

        // Index by position if present
        String blockPos = extractBlockPos(transaction);
        if (blockPos != null) {
            positionMultimap.computeIfAbsent(blockPos, k -> new CopyOnWriteArrayList<>()).add(txId);
        }

        // Index by entity if present
        UUID entityId = extractEntityId(transaction);
        if (entityId != null) {
            entityMultimap.computeIfAbsent(entityId, k -> new CopyOnWriteArrayList<>()).add(txId);
        }

        // Index by slot if present
        Integer slotIndex = extractSlotIndex(transaction);
        if (slotIndex != null) {
            slotMultimap.computeIfAbsent(slotIndex, k -> new CopyOnWriteArrayList<>()).add(txId);
        }
    }

    private synchronized void deindexTransaction(ActionTransaction transaction) {
        UUID txId = transaction.getId();

        // De-index from position
        String blockPos = extractBlockPos(transaction);
        if (blockPos != null) {
            List<UUID> ids = positionMultimap.get(blockPos);
            if (ids != null) {
                ids.remove(txId);
                if (ids.isEmpty()) {
                    // Empty lists are dropped, so the position index only keeps keys that still
                    // have transactions; lookups on a dropped key return an empty list.
                    positionMultimap.remove(blockPos);
                }
            }
        }

        // De-index from entity
        UUID entityId = extractEntityId(transaction);
        if (entityId != null) {
            List<UUID> ids = entityMultimap.get(entityId);
            if (ids != null) {
                ids.remove(txId);
                if (ids.isEmpty()) {
                    entityMultimap.remove(entityId);
                }
            }
        }

        // De-index from slot
        Integer slotIndex = extractSlotIndex(transaction);
        if (slotIndex != null) {
            List<UUID> ids = slotMultimap.get(slotIndex);
            if (ids != null) {
                ids.remove(txId);
                if (ids.isEmpty()) {
                    slotMultimap.remove(slotIndex);
                }
            }
        }
    }

    /**
     * Extract block position from the transaction context.
     * Any non-null context is used via its string form.
     */
    private String extractBlockPos(ActionTransaction txn) {
        Object context = txn.getContextSnapshot();
        if (context instanceof String s) {
            return s;
        }
        if (context != null) {
            // Any non-null context gets a position key from its string form, including UUID and
            // Integer contexts, so those are also indexed by entity or slot below.
            return context.toString();
        }
        return null;
    }

    /**
     * Extract entity ID from the transaction context.
     */
    private UUID extractEntityId(ActionTransaction txn) {
        Object context = txn.getContextSnapshot();
        if (context instanceof UUID uuid) {
            return uuid;
        }
        return null;
    }

    /**
     * Extract inventory slot index from the transaction context.
     */
    private Integer extractSlotIndex(ActionTransaction txn) {
        Object context = txn.getContextSnapshot();
        if (context instanceof Integer i) {
            return i;
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Consistency verification
    // ------------------------------------------------------------------

    /**
     * Verify that all primary storage entries are present in the position
     * index, re-adding any that are missing.
     */
    private void verifyIndexIntegrity() {
        // Check that every transaction in primary storage is indexed
        for (var entry : primaryStorage.entrySet()) {
            UUID id = entry.getKey();
            ActionTransaction txn = entry.getValue();

            // If indexed by position, must point back to this ID
            String blockPos = extractBlockPos(txn);
            if (blockPos != null) {
                List<UUID> ids = positionMultimap.get(blockPos);
                if (ids == null || !ids.contains(id)) {
                    // Only the position index is repaired here; entity and slot gaps need
                    // rebuildIndexes().
                    positionMultimap.computeIfAbsent(blockPos, k -> new CopyOnWriteArrayList<>()).add(id);
                }
            }
        }
    }

    /**
     * Rebuild secondary indexes from primary storage.
     * Call this if index corruption is suspected.
     */
    public void rebuildIndexes() {
        // Indexes are cleared and refilled from primary storage, so anything enqueued or removed
        // during the rebuild can be missed or left behind until the next rebuild.
        positionMultimap.clear();
        entityMultimap.clear();
        slotMultimap.clear();

        for (ActionTransaction txn : primaryStorage.values()) {
            indexTransaction(txn);
        }
    }

    // ------------------------------------------------------------------
    // Query methods
    // ------------------------------------------------------------------

    /**
     * Get all transactions at a given block position.
     */
    public List<UUID> getTransactionsAtPosition(String blockPos) {
        List<UUID> ids = positionMultimap.get(blockPos);
        // The wrapper is read-only but backed by the live index list, so it reflects later
        // enqueues and removals.
        return ids != null ? Collections.unmodifiableList(ids) : Collections.emptyList();
    }

    /**
     * Get all transactions for a given entity.
     */
    public List<UUID> getTransactionsForEntity(UUID entityId) {
        List<UUID> ids = entityMultimap.get(entityId);
        return ids != null ? Collections.unmodifiableList(ids) : Collections.emptyList();
    }

    /**
     * Get all transactions for a given inventory slot.
     */
    public List<UUID> getTransactionsForSlot(int slotIndex) {
        List<UUID> ids = slotMultimap.get(slotIndex);
        return ids != null ? Collections.unmodifiableList(ids) : Collections.emptyList();
    }

    /**
     * Get current diagnostic snapshot.
     */
    public Map<String, Object> getDiagnostics() {
        // Copied into a HashMap so the extra keys below can be added before the map is wrapped
        // read-only.
        Map<String, Object> diag = new HashMap<>(diagnostics.snapshot());
        diag.put("pendingCount", pendingCount.get());
        diag.put("peakPending", peakPending.get());
        diag.put("averageQueueTimeMillis", getAverageQueueTimeMillis());
        diag.put("expiredCount", expiredCount.get());
        diag.put("totalEnqueued", enqueueCount.get());
        diag.put("timeoutQueueSize", timeoutQueue.size());
        // Oldest pending transaction age
        long oldest = findOldestTransactionAge();
        diag.put("oldestTransactionAgeNanos", oldest);
        // Commit and rollback ratios
        long commitCount = 0;
        long rollbackCount = 0;
        for (ActionTransaction txn : primaryStorage.values()) {
            if (txn.getState() == TransactionState.CONFIRMED) {
                commitCount++;
            }
            if (txn.getState() == TransactionState.ROLLED_BACK
                    || txn.getState() == TransactionState.DESTROYED) {
                rollbackCount++;
            }
        }
        // Ratios cover only transactions still stored, not lifetime totals. E.g. 4 stored with 1
        // CONFIRMED gives commitRatio 0.25.
        diag.put("commitRatio", primaryStorage.isEmpty() ? 0.0 : (double) commitCount / primaryStorage.size());
        diag.put("rollbackRatio", primaryStorage.isEmpty() ? 0.0 : (double) rollbackCount / primaryStorage.size());
        return Collections.unmodifiableMap(diag);
    }

    private long findOldestTransactionAge() {
        long now = System.nanoTime();
        long oldest = Long.MIN_VALUE;
        for (ActionTransaction txn : primaryStorage.values()) {
            long age = now - txn.getCreationTimeNanos();
            if (age > oldest) {
                oldest = age;
            }
        }
        // Returns -1 when primary storage is empty.
        return oldest == Long.MIN_VALUE ? -1 : oldest;
    }

    /**
     * Current pending transaction count.
     */
    public int getPendingCount() {
        return pendingCount.get();
    }

    /**
     * Peak pending count since creation.
     */
    public int getPeakPending() {
        return peakPending.get();
    }

    /**
     * Average queue time in milliseconds.
     */
    public double getAverageQueueTimeMillis() {
        long count = enqueueCount.get();
        if (count == 0) {
            return 0.0;
        }
        long totalQueueTime = diagnostics.getTotalQueueTimeNanos();
        // Divides by all-time enqueue count, e.g. 3_000_000_000 ns over 1000 enqueues gives 3.0
        // ms.
        return ((double) totalQueueTime / count) / 1_000_000.0;
    }

    /**
     * Get a transaction by ID.
     */
    public ActionTransaction getById(UUID id) {
        return primaryStorage.get(id);
    }

    /**
     * Get all transactions (returns a snapshot).
     */
    public Collection<ActionTransaction> getAll() {
        // Copies values into a new list, so later queue changes do not show in the returned
        // collection.
        return Collections.unmodifiableCollection(new ArrayList<>(primaryStorage.values()));
    }

    /**
     * Number of transactions counted as expired.
     */
    public int getExpiredCount() {
        return expiredCount.get();
    }

    /**
     * Queue diagnostics instance.
     */
    public QueueDiagnostics getQueueDiagnostics() {
        return diagnostics;
    }

    /**
     * Get max queue size.
     */
    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    /**
     * Get the current sequence number.
     */
    public long getCurrentSequence() {
        return sequenceGenerator.get();
    }

    // ------------------------------------------------------------------
    // Internal types
    // ------------------------------------------------------------------

    private record TimeoutEntry(
            UUID transactionId,
            long deadline
    ) {}
}
