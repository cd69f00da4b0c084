/*
 * Collects log lines, gauge metrics and diagnostic records in memory and writes them out on
 * demand. Each log call parses the severity into a LogLevel and drops the message if it is below
 * the current level or was already seen for that subsystem. It then masks key=value secrets and
 * appends a timestamped line to a per-subsystem buffer capped at 1000 lines, plus a
 * DiagnosticRecord to a shared deque capped at 5000. Records with the same subsystem and message
 * coalesce unless the severity changes. flush appends the lines not yet written, plus a JSON
 * snapshot, to the log file. clear empties the buffers, metrics, records and duplicate tracking
 * but keeps the flush bookmarks and the current level.
 */
package com.pridanix.core.services;

import com.pridanix.api.diagnostics.DiagnosticRecord;
import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.diagnostics.LogLevel;
import com.pridanix.api.diagnostics.Severity;
import com.pridanix.core.diagnostics.JsonExporter;
import com.pridanix.core.diagnostics.MetricsAggregator;
import com.pridanix.core.diagnostics.OverlayExporter;
import com.pridanix.core.diagnostics.SamplingEngine;
import com.pridanix.core.diagnostics.TextExporter;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class DiagnosticsServiceImpl implements DiagnosticsService {

    /**
     * Cap on lines kept in each subsystem buffer, also reused as the size at which the whole
     * duplicate-message map is wiped.
     */
    private static final int MAX_ENTRIES_PER_SUBSYSTEM = 1000;
    /**
     * Cap on the records deque; when it is exceeded the oldest records are polled off the front.
     */
    private static final int MAX_RECORDS = 5000;
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Matched case-insensitively as key=value text inside messages, and as exact lowercased keys
     * in context maps.
     */
    private static final Set<String> SENSITIVE_KEYS = Set.of("password", "token", "secret", "key", "auth", "session");

    /**
     * Per-subsystem lines; each list is copy-on-write, and appends and trims happen while holding
     * the list's own monitor, so the size check and remove(0) see a consistent list.
     */
    private final Map<String, List<String>> logs = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> metrics = new ConcurrentHashMap<>();
    private final ConcurrentLinkedDeque<DiagnosticRecord> records = new ConcurrentLinkedDeque<>();
    /**
     * Maps "subsystem:message" to the latest record stored for it, which addRecord uses to skip
     * repeats that have the same severity.
     */
    private final ConcurrentHashMap<String, DiagnosticRecord> coalescedRecords = new ConcurrentHashMap<>();
    private final Path logPath;
    private final SamplingEngine samplingEngine = new SamplingEngine();
    private final MetricsAggregator aggregator = new MetricsAggregator();
    private final OverlayExporter overlayExporter = new OverlayExporter();
    private final JsonExporter jsonExporter = new JsonExporter();
    private final TextExporter textExporter = new TextExporter();
    private final AtomicReference<LogLevel> currentLevel = new AtomicReference<>(LogLevel.INFO);
    /**
     * Keys are "subsystem:message"; a key present here causes the message to be dropped, however
     * long ago it was logged, until the map is wiped or cleared.
     */
    private final Map<String, String> lastMessages = new ConcurrentHashMap<>();
    /** The last line each subsystem had written to the file by flush. */
    private final Map<String, String> lastFlushed = new ConcurrentHashMap<>();

    /**
     * logPath is only used by flush; nothing is created or opened at construction.
     */
    public DiagnosticsServiceImpl(Path logPath) { this.logPath = logPath; }

    @Override
    public void log(String subsystem, String severity, String message) {
        // Filters run in this order: level, then duplicate check. A message dropped by level never
        // enters lastMessages, so it can still be logged later. Lines are not sampled: the sampling
        // engine passes one call per interval, which dropped all but the first line of a burst.
        LogLevel level = parseLevel(severity);
        if (!shouldLog(level)) return;
        if (isDuplicate(subsystem, message)) return;
        String redacted = redactSensitive(message);
        String timestamp = LocalDateTime.now().format(FORMATTER);
        String entry = "[" + timestamp + "] [" + level.name() + "] [" + subsystem + "] " + redacted;
        // computeIfAbsent creates a subsystem's buffer atomically, so concurrent first calls for
        // that subsystem share one list.
        List<String> subsystemLogs = logs.computeIfAbsent(subsystem, k -> new CopyOnWriteArrayList<>());
        synchronized (subsystemLogs) {
            // Trimming under the same lock keeps the buffer at no more than 1000 lines: with 1000
            // present, the add makes 1001 and one remove(0) drops the oldest.
            subsystemLogs.add(entry);
            while (subsystemLogs.size() > MAX_ENTRIES_PER_SUBSYSTEM) subsystemLogs.remove(0);
        }
        // The record keeps the masked text, and its severity is mapped separately by toSeverity.
        // An unrecognized severity such as "FATAL" therefore passes the filter as INFO but is
        // recorded as DEBUG, and "CRITICAL" filters as ERROR but is recorded as CRITICAL.
        addRecord(new DiagnosticRecord(0, 0, subsystem, redacted, toSeverity(severity)));
    }

    @Override
    public void log(String subsystem, String severity, String message, Map<String, Object> context) {
        // Context is joined to the message before delegating, so the duplicate check and masking
        // see the combined text, and the same message with different context is not a duplicate.
        StringBuilder sb = new StringBuilder(message);
        if (context != null && !context.isEmpty()) {
            sb.append(" | context=");
            // Keys are compared lowercased and whole, so "Password" is masked but "userPassword"
            // is not; a null key or value ends in a NullPointerException.
            Map<String, Object> safeContext = redactSensitiveContext(context);
            // The appended text is the map's toString, whose entry order follows the
            // ConcurrentHashMap rather than the caller's map.
            sb.append(safeContext);
        }
        log(subsystem, severity, sb.toString());
    }

    /**
     * Runs the same pipeline as the three-argument log, adding optional tx, dim and pos tags and a
     * stack trace. The duplicate key uses only subsystem and message, so a repeat with a different
     * transactionId or stack trace is still dropped. Masking applies to the message only; the tags
     * and stack trace are written as given.
     */
    public void log(String subsystem, String severity, String transactionId,
                     String dimension, String worldPosition, String message, String stackTrace) {
        LogLevel level = parseLevel(severity);
        if (!shouldLog(level)) return;
        if (isDuplicate(subsystem, message)) return;
        String redacted = redactSensitive(message);
        String timestamp = LocalDateTime.now().format(FORMATTER);
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(timestamp).append("]");
        sb.append(" [").append(level.name()).append("]");
        sb.append(" [").append(subsystem).append("]");
        if (transactionId != null) sb.append(" [tx:").append(transactionId).append("]");
        if (dimension != null) sb.append(" [dim:").append(dimension).append("]");
        if (worldPosition != null) sb.append(" [pos:").append(worldPosition).append("]");
        sb.append(" ").append(redacted);
        // The stack trace becomes part of one buffered entry, so trimming and flush treat the
        // whole multi-line block as a single line.
        if (stackTrace != null) sb.append("\n").append(stackTrace);
        String entry = sb.toString();
        List<String> subsystemLogs = logs.computeIfAbsent(subsystem, k -> new CopyOnWriteArrayList<>());
        synchronized (subsystemLogs) {
            subsystemLogs.add(entry);
            while (subsystemLogs.size() > MAX_ENTRIES_PER_SUBSYSTEM) subsystemLogs.remove(0);
        }
        addRecord(new DiagnosticRecord(0, 0, subsystem, redacted, toSeverity(severity)));
    }

    public void log(LogLevel level, String subsystem, String message) {
        // Goes through the string-severity path, so level.name() is parsed back; any name without
        // a case in parseLevel would filter as INFO.
        log(subsystem, level.name(), message);
    }

    @Override
    public void recordMetric(String name, Number value) {
        // Keeps only the latest value, as a long, so fractional values are truncated (2.9 becomes
        // 2); a null value throws before anything is stored.
        metrics.computeIfAbsent(name, k -> new AtomicLong()).set(value.longValue());
        // The aggregator receives the same truncated value.
        aggregator.recordGauge(name, value.longValue());
    }

    @Override
    public Map<String, Number> getMetrics() {
        // Values are read into a new map, so callers never hold the live AtomicLongs; updates made
        // during the copy may or may not appear.
        Map<String, Number> snapshot = new ConcurrentHashMap<>();
        for (Map.Entry<String, AtomicLong> entry : metrics.entrySet()) {
            snapshot.put(entry.getKey(), entry.getValue().get());
        }
        return snapshot;
    }

    @Override
    public Map<String, List<String>> getLogs() {
        Map<String, List<String>> snapshot = new ConcurrentHashMap<>();
        for (Map.Entry<String, List<String>> entry : logs.entrySet()) {
            // Each list is copied, so the caller's view does not change as logging continues.
            snapshot.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return snapshot;
    }

    @Override
    public List<DiagnosticRecord> getRecords() {
        // Copy of the deque in insertion order, oldest first.
        return new ArrayList<>(records);
    }

    @Override
    public void flush() {
        // The file is opened in append mode and buffered lines are not removed. Each call appends
        // the lines logged since the last one it wrote, followed by a JSON export.
        try (PrintWriter writer = new PrintWriter(new FileWriter(logPath.toFile(), true))) {
            // Each subsystem's buffer is copied first, so lines logged during flush are left for
            // the next call.
            for (Map.Entry<String, List<String>> entry : logs.entrySet()) {
                List<String> lines = new ArrayList<>(entry.getValue());
                // Resumes just after the last line written for this subsystem. If that line was
                // trimmed away or was never recorded, lastIndexOf gives -1, so from is 0 and the
                // whole buffer is written. For example, buffer [a, b, c] with bookmark b gives
                // from 2 and writes only c.
                int from = lines.lastIndexOf(lastFlushed.getOrDefault(entry.getKey(), "")) + 1;
                for (String line : lines.subList(from, lines.size())) writer.println(line);
                // The bookmark moves to the newest line after writing; an empty buffer keeps its
                // old bookmark.
                if (!lines.isEmpty()) lastFlushed.put(entry.getKey(), lines.get(lines.size() - 1));
            }
            // Also write JSON export
            writer.println(jsonExporter.export(getLogs(), getMetrics()));
        } catch (IOException e) {
            // Write failures are ignored
        }
    }

    @Override
    public void clear() {
        // lastFlushed is not cleared, so the bookmarked lines are absent from the new buffers and
        // the next flush writes each buffer from its beginning.
        logs.clear();
        metrics.clear();
        records.clear();
        coalescedRecords.clear();
        lastMessages.clear();
        aggregator.reset();
    }

    /**
     * Takes effect on the next log call; lines already buffered are not filtered again.
     */
    public void setLogLevel(LogLevel level) { currentLevel.set(level); }
    public LogLevel getLogLevel() { return currentLevel.get(); }

    public List<String> getLatestLog() {
        List<String> latest = new ArrayList<>();
        // Gives one entry per subsystem that has lines, in the map's iteration order rather than
        // by time.
        for (List<String> entries : logs.values()) {
            // Under the lock log() trims with, so the size read still holds at get.
            synchronized (entries) {
                if (!entries.isEmpty()) latest.add(entries.get(entries.size() - 1));
            }
        }
        return latest;
    }

    private boolean shouldLog(LogLevel level) {
        // A level passes when its position in the LogLevel enum is at or after the current
        // level's, so the filter depends on the enum's declaration order.
        return level.ordinal() >= currentLevel.get().ordinal();
    }

    private boolean isDuplicate(String subsystem, String message) {
        String key = subsystem + ":" + message;
        String existing = lastMessages.get(key);
        if (existing != null) return true;
        lastMessages.put(key, message);
        // Prevent unlimited growth
        if (lastMessages.size() > MAX_ENTRIES_PER_SUBSYSTEM) lastMessages.clear();
        return false;
    }

    private String redactSensitive(String message) {
        String result = message;
        for (String key : SENSITIVE_KEYS) {
            // "(?i)" matches the key in any case, and the value runs to the next whitespace, comma
            // or ampersand; the replacement writes the key in lowercase. For example,
            // "Token=abc123, user=x" becomes "token=***, user=x", and "apikey=abc" becomes
            // "apikey=***" because "key" matches inside it.
            String pattern = "(?i)" + key + "=[^\\s,&]+";
            result = result.replaceAll(pattern, key + "=***");
        }
        return result;
    }

    private Map<String, Object> redactSensitiveContext(Map<String, Object> context) {
        Map<String, Object> safe = new ConcurrentHashMap<>();
        for (Map.Entry<String, Object> entry : context.entrySet()) {
            if (SENSITIVE_KEYS.contains(entry.getKey().toLowerCase())) {
                safe.put(entry.getKey(), "***");
            } else {
                safe.put(entry.getKey(), entry.getValue());
            }
        }
        return safe;
    }

    private void addRecord(DiagnosticRecord record) {
        // Coalescing uses the masked message, so two messages that differ only in a masked value
        // share one key.
        String coalesceKey = record.subsystem() + ":" + record.message();
        DiagnosticRecord existing = coalescedRecords.get(coalesceKey);
        // The same key with the same severity is dropped. A changed severity replaces the map
        // entry and appends a new record, so one key can have several records in the deque.
        if (existing != null && existing.severity() == record.severity()) {
            return; // Coalesce duplicate
        }
        coalescedRecords.put(coalesceKey, record);
        records.addLast(record);
        // Trim old records
        while (records.size() > MAX_RECORDS) {
            DiagnosticRecord removed = records.pollFirst();
            // The two-argument remove deletes the key only while it still maps to this very
            // record, so a newer record for the same key keeps its coalescing entry.
            if (removed != null) coalescedRecords.remove(removed.subsystem() + ":" + removed.message(), removed);
        }
    }

    private Severity toSeverity(String severity) {
        // Unlike parseLevel, null and unknown strings map to DEBUG here, and CRITICAL keeps its
        // own severity.
        if (severity == null) return Severity.DEBUG;
        return switch (severity.toUpperCase()) {
            case "CRITICAL" -> Severity.CRITICAL;
            case "ERROR" -> Severity.ERROR;
            case "WARNING", "WARN" -> Severity.WARNING;
            case "INFO" -> Severity.INFO;
            default -> Severity.DEBUG;
        };
    }

    private LogLevel parseLevel(String severity) {
        // Null and unrecognized strings filter as INFO, and CRITICAL is folded into ERROR for
        // filtering.
        if (severity == null) return LogLevel.INFO;
        return switch (severity.toUpperCase()) {
            case "TRACE" -> LogLevel.TRACE;
            case "DEBUG" -> LogLevel.DEBUG;
            case "INFO" -> LogLevel.INFO;
            case "WARN", "WARNING" -> LogLevel.WARN;
            case "ERROR", "CRITICAL" -> LogLevel.ERROR;
            default -> LogLevel.INFO;
        };
    }

    /**
     * These getters return the shared instances held by this service, so callers work on the same
     * objects.
     */
    public SamplingEngine getSamplingEngine() { return samplingEngine; }
    public MetricsAggregator getAggregator() { return aggregator; }
    public OverlayExporter getOverlayExporter() { return overlayExporter; }
    /**
     * Both exports are built from fresh snapshots on each call; unlike flush, nothing is written
     * to the file.
     */
    public String exportJson() { return jsonExporter.export(getLogs(), getMetrics()); }
    public String exportText() { return textExporter.export(getLogs(), getMetrics()); }
    public List<String> formatOverlay(int pendingTransactions, int optimisticBlocks,
                                       int queueDepth, double fpsImpact, int timeoutCountdowns,
                                       String registryStats) {
        // Only the metrics come from this service; every other figure is passed straight through
        // from the caller.
        return overlayExporter.format(getMetrics(), pendingTransactions, optimisticBlocks,
            queueDepth, fpsImpact, timeoutCountdowns, registryStats);
    }
}
