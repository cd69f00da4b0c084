/*
 * Checks what DiagnosticsServiceImpl.flush appends to its log file: the JSON export of metrics and
 * logs, and each logged line only once across flushes at a WARN threshold.
 */
package com.pridanix.core.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridanix.api.diagnostics.LogLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiagnosticsServiceImplTest {

    @Test
    void flushAppendsTheJsonExportToTheLogFile(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("pridanix.log");
        DiagnosticsServiceImpl diagnostics = new DiagnosticsServiceImpl(log);
        diagnostics.recordMetric("queue_depth", 3);

        diagnostics.flush();

        // With nothing logged, the file holds only the export, so it parses as a single JSON
        // object with an empty logs section.
        JsonObject export = JsonParser.parseString(Files.readString(log)).getAsJsonObject();
        assertEquals(3, export.getAsJsonObject("metrics").get("queue_depth").getAsInt());
        assertEquals(0, export.getAsJsonObject("logs").size());
    }

    @Test
    void eachFlushWritesOnlyTheLinesLoggedSinceTheLastAndCriticalPassesAWarnLevel(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("pridanix.log");
        DiagnosticsServiceImpl diagnostics = new DiagnosticsServiceImpl(log);
        diagnostics.setLogLevel(LogLevel.WARN);
        // CRITICAL passes the WARN threshold, and so does the ERROR line below.
        diagnostics.log("engine", "CRITICAL", "first");
        diagnostics.flush();
        diagnostics.log("engine", "ERROR", "second");
        diagnostics.flush();

        List<String> lines = Files.readAllLines(log);
        // Each line counts only once: the second flush writes "second" without repeating "first",
        // which the first flush already wrote.
        assertEquals(1, lines.stream().filter(line -> line.startsWith("[") && line.endsWith("] first")).count(), lines.toString());
        assertEquals(1, lines.stream().filter(line -> line.startsWith("[") && line.endsWith("] second")).count(), lines.toString());
    }
}
