/*
 * Keeps a size-capped log of finished transactions in memory, newest first. record copies a
 * transaction into a HistoryRecord, stamping completion with System.nanoTime at the moment of the
 * call. The query methods, export and getStatistics all scan the same deque in full, each in a
 * single pass, so their cost grows with the number of stored records. The id map is filled and
 * trimmed alongside the deque so both hold the same records.
 */
package com.pridanix.core.history;

import com.google.gson.JsonPrimitive;
import com.pridanix.api.history.HistoryRecord;
import com.pridanix.api.history.HistoryService;
import com.pridanix.api.history.HistoryStats;
import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.TransactionState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.stream.Collectors;

public class HistoryServiceImpl implements HistoryService {

    /**
     * The head holds the newest record because record adds at the front and evicts from the tail,
     * so queries, export and statistics all see records newest first.
     */
    private final ConcurrentLinkedDeque<HistoryRecord> records = new ConcurrentLinkedDeque<>();
    /**
     * Kept in step with the deque: an entry is added with each record, dropped when that record is
     * evicted, and cleared by clear.
     */
    private final ConcurrentHashMap<UUID, HistoryRecord> indexById = new ConcurrentHashMap<>();
    /**
     * Upper bound on stored records; the no-argument constructor uses 10000.
     */
    private final int maxSize;

    public HistoryServiceImpl() {
        this(10000);
    }

    public HistoryServiceImpl(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public void record(ActionTransaction tx) {
        // Duration is this call's nanoTime minus the transaction's creation time, so it is elapsed
        // time only if getCreationTimeNanos comes from the same System.nanoTime clock.
        long completed = System.nanoTime();
        long created = tx.getCreationTimeNanos();
        long duration = completed - created;

        HistoryRecord rec = new HistoryRecord(
            tx.getId(), tx.getActionType(), tx.getState(),
            created, completed, duration,
            tx.getWorldId(), tx.getDiagnosticsTag()
        );

        records.addFirst(rec);
        indexById.put(rec.id(), rec);

        // With maxSize 3 and three stored records, a fourth goes to the head, the size becomes 4,
        // and the oldest record is polled from the tail and unindexed.
        if (records.size() > maxSize) {
            HistoryRecord removed = records.pollLast();
            if (removed != null) {
                indexById.remove(removed.id());
            }
        }
    }

    @Override
    public List<HistoryRecord> query(UUID transactionId) {
        return records.stream()
            .filter(r -> r.transactionId().equals(transactionId))
            .collect(Collectors.toList());
    }

    @Override
    public List<HistoryRecord> queryByTimeRange(long fromNanos, long toNanos) {
        // Both bounds are inclusive and compare nanoTime readings, not wall-clock times, so
        // callers must pass values from the same clock.
        return records.stream()
            .filter(r -> r.created() >= fromNanos && r.created() <= toNanos)
            .collect(Collectors.toList());
    }

    @Override
    public List<HistoryRecord> queryByType(ActionType type) {
        return records.stream()
            .filter(r -> r.type() == type)
            .collect(Collectors.toList());
    }

    @Override
    public void export(Path path) {
        StringBuilder sb = new StringBuilder();
        sb.append("[\n");
        boolean first = true;
        // Records are written newest first; an empty history still yields a valid JSON empty
        // array, "[\n\n]".
        for (HistoryRecord r : records) {
            if (!first) sb.append(",\n");
            first = false;
            sb.append("  {\n");
            sb.append("    \"id\": \"").append(r.id()).append("\",\n");
            sb.append("    \"transactionId\": \"").append(r.transactionId()).append("\",\n");
            sb.append("    \"type\": \"").append(r.type()).append("\",\n");
            sb.append("    \"finalState\": \"").append(r.finalState()).append("\",\n");
            sb.append("    \"created\": ").append(r.created()).append(",\n");
            sb.append("    \"completed\": ").append(r.completed()).append(",\n");
            sb.append("    \"durationNanos\": ").append(r.durationNanos()).append(",\n");
            // Free text is written as a JSON string, escaped.
            sb.append("    \"worldId\": ").append(new JsonPrimitive(String.valueOf(r.worldId()))).append(",\n");
            sb.append("    \"diagnosticsTag\": ").append(new JsonPrimitive(String.valueOf(r.diagnosticsTag()))).append("\n");
            sb.append("  }");
        }
        sb.append("\n]");

        try {
            Files.writeString(path, sb.toString());
        } catch (IOException e) {
            // The IOException is wrapped in an unchecked exception, so the interface method
            // declares no checked exception.
            throw new RuntimeException("Failed to export history to " + path, e);
        }
    }

    @Override
    public void clear() {
        records.clear();
        indexById.clear();
    }

    @Override
    public HistoryStats getStatistics() {
        long total = records.size();
        long confirmed = 0;
        long rejected = 0;
        long expired = 0;
        long totalDuration = 0;

        // Only CONFIRMED, ROLLED_BACK and DESTROYED are bucketed; any other state still counts
        // toward the total and the average duration.
        for (HistoryRecord r : records) {
            if (r.finalState() == TransactionState.CONFIRMED) {
                confirmed++;
            } else if (r.finalState() == TransactionState.ROLLED_BACK) {
                rejected++;
            } else if (r.finalState() == TransactionState.DESTROYED) {
                expired++;
            }
            totalDuration += r.durationNanos();
        }

        // Integer division truncates: durations 10, 20 and 31 give 61 / 3 = 20; an empty history
        // reports 0 instead of dividing by zero.
        long avgDuration = total > 0 ? totalDuration / total : 0;

        return new HistoryStats(total, confirmed, rejected, expired, avgDuration);
    }
}
