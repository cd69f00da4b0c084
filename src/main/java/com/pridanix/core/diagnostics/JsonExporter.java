/*
 * Serializes diagnostic log lines and metrics into one pretty-printed JSON document with Gson.
 */
package com.pridanix.core.diagnostics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Exports diagnostics as one JSON object with a "logs" section (lines per subsystem) and a
 * "metrics" section.
 */
public class JsonExporter {

    /**
     * One shared Gson instance serves every call.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public String export(Map<String, List<String>> logs, Map<String, Number> metrics) {
        // A LinkedHashMap keeps insertion order, so "logs" is always written before "metrics".
        Map<String, Object> export = new LinkedHashMap<>();
        export.put("logs", logs);
        export.put("metrics", metrics);
        return GSON.toJson(export);
    }
}
