package com.pridanix.core.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiagnosticsServiceImplTest {

    @Test
    void flushAppendsTheJsonExportToTheLogFile(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("pridanix.log");
        DiagnosticsServiceImpl diagnostics = new DiagnosticsServiceImpl(log);
        diagnostics.recordMetric("queue_depth", 3);

        diagnostics.flush();

        JsonObject export = JsonParser.parseString(Files.readString(log)).getAsJsonObject();
        assertEquals(3, export.getAsJsonObject("metrics").get("queue_depth").getAsInt());
        assertEquals(0, export.getAsJsonObject("logs").size());
    }
}
