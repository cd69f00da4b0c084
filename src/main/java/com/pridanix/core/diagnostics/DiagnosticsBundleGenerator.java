/*
 * Writes a zip file of pretty-printed JSON sections describing the environment, engine, runtime
 * and logs, followed by any registered extra sections and a summary. Each generate call picks the
 * built-in sections from the request flags and writes them in a fixed order, then the extra
 * providers in registration order. The collect methods and the provider loop record failed fields
 * or sections in one shared list instead of aborting, and summary.json, written last, reports that
 * list; getFailedSections returns the list from the latest call.
 */
package com.pridanix.core.diagnostics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pridanix.api.config.ConfigService;
import com.pridanix.api.diagnostics.DiagnosticsBundle;
import com.pridanix.api.diagnostics.DiagnosticsRequest;
import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.extension.ExtensionPoint;
import com.pridanix.api.services.ServiceRegistry;
import com.pridanix.api.version.VersionAdapter;
import com.pridanix.core.EngineLifecycle;
import com.pridanix.core.EngineModule;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DiagnosticsBundleGenerator implements DiagnosticsBundle {

    /**
     * Source of the engine and log services; a missing service leaves its field empty, false or
     * "none" instead of failing.
     */
    private final ServiceRegistry registry;
    private final EngineLifecycle lifecycle;
    /**
     * Extra sections written after the built-in ones, in registration order, each provider's
     * sectionName becoming its zip entry name.
     */
    private final List<SectionProvider> additionalSections = new ArrayList<>();
    /**
     * One pretty-printing Gson is shared by every instance; Gson keeps no per-call state.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Dotted names of fields, and names of whole provider sections, that failed in the current
     * generate call.
     */
    private final List<String> failedSections = new ArrayList<>();

    public DiagnosticsBundleGenerator(ServiceRegistry registry, EngineLifecycle lifecycle) {
        this.registry = registry;
        this.lifecycle = lifecycle;
    }

    public void registerSection(SectionProvider provider) {
        additionalSections.add(provider);
    }

    @Override
    public Path generate(DiagnosticsRequest request) {
        Path outputPath = request.outputPath();
        // Each bundle reports only its own failed sections.
        failedSections.clear();
        // Parent directories are created first, a bare file name's being the working directory.
        // Files.newOutputStream then creates the file or truncates an existing one.
        try {
            Files.createDirectories(outputPath.toAbsolutePath().getParent());
        } catch (IOException e) {
            // Failure here stops generation before any output file is opened.
            throw new RuntimeException("Cannot create output directory: " + outputPath.getParent(), e);
        }

        // Closing the ZipOutputStream at the end of this block writes the zip's central directory,
        // which the file needs to be readable.
        try (OutputStream fos = Files.newOutputStream(outputPath);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            if (request.includeEnvironment()) {
                writeSection(zos, "environment.json", collectEnvironment());
            }
            if (request.includeEngine()) {
                writeSection(zos, "engine.json", collectEngineState());
            }
            if (request.includeRuntime()) {
                writeSection(zos, "runtime.json", collectRuntime());
            }
            if (request.includeLogs()) {
                writeSection(zos, "logs.json", collectLogs());
            }

            for (SectionProvider provider : additionalSections) {
                try {
                    // Anything provide or writeSection throws, an IOException or a ZipException
                    // for a name already used included, is caught here, so one bad provider is
                    // recorded by name and the rest still run.
                    Map<String, Object> data = provider.provide();
                    writeSection(zos, provider.sectionName(), data);
                } catch (Exception e) {
                    failedSections.add(provider.sectionName());
                }
            }

            // Written last so it lists every failure above; failedSections [engine.adapter] gives
            // partial true, an empty list gives false.
            Map<String, Object> summary = new HashMap<>();
            summary.put("generatedAt", Instant.now().toString());
            summary.put("partial", !failedSections.isEmpty());
            summary.put("failedSections", List.copyOf(failedSections));
            writeSection(zos, "summary.json", summary);

        } catch (IOException e) {
            // A failure writing a built-in section or the summary aborts the whole bundle as an
            // unchecked exception.
            throw new RuntimeException("Failed to generate diagnostics bundle", e);
        }

        return outputPath;
    }

    private Map<String, Object> collectEnvironment() {
        Map<String, Object> env = new HashMap<>();
        // System.getProperty returns the given default when a property is unset, so a missing one
        // reads "unknown"; the catch covers a SecurityException.
        try { env.put("minecraftVersion", System.getProperty("minecraft.version", "unknown")); } catch (Exception e) { failedSections.add("environment.minecraftVersion"); }
        try { env.put("loaderVersion", System.getProperty("fabric.loader.version", "unknown")); } catch (Exception e) { failedSections.add("environment.loaderVersion"); }
        try { env.put("apiVersion", "r1.3.1"); } catch (Exception e) { failedSections.add("environment.apiVersion"); }
        try { env.put("javaVersion", System.getProperty("java.version", "unknown")); } catch (Exception e) { failedSections.add("environment.javaVersion"); }
        // The three OS fields share one catch, so a failure records environment.os and keeps any
        // already put.
        try {
            env.put("osName", System.getProperty("os.name", "unknown"));
            env.put("osArch", System.getProperty("os.arch", "unknown"));
            env.put("osVersion", System.getProperty("os.version", "unknown"));
        } catch (Exception e) { failedSections.add("environment.os"); }
        // Filter out sensitive info
        HashMap<String, Object> filtered = new HashMap<>();
        // Keys are matched as case-sensitive substrings; none of the seven keys put above contains
        // a blocked word, so all seven pass.
        for (Map.Entry<String, Object> entry : env.entrySet()) {
            String key = entry.getKey();
            if (!key.contains("token") && !key.contains("password") && !key.contains("secret")
                    && !key.contains("chat") && !key.contains("ip") && !key.contains("access")) {
                filtered.put(key, entry.getValue());
            }
        }
        return filtered;
    }

    private Map<String, Object> collectEngineState() {
        Map<String, Object> engine = new HashMap<>();
        // Each field has its own catch, so one failing getter drops only its key and records a
        // dotted name such as engine.state.
        try { engine.put("state", lifecycle.getState().name()); } catch (Exception e) { failedSections.add("engine.state"); }
        try { engine.put("startupFailed", lifecycle.hasStartupFailed()); } catch (Exception e) { failedSections.add("engine.startupFailed"); }
        try { engine.put("initializationOrder", lifecycle.getInitializationOrder()); } catch (Exception e) { failedSections.add("engine.initializationOrder"); }
        try {
            List<String> modules = new ArrayList<>();
            // The registry yields a single EngineModule, so the list holds at most one name and is
            // empty without one.
            if (registry.contains(EngineModule.class)) {
                EngineModule module = registry.get(EngineModule.class);
                modules.add(module.getName());
            }
            engine.put("modules", modules);
        } catch (Exception e) { failedSections.add("engine.modules"); }
        // The adapter is reported by its runtime class name, or "none" when no VersionAdapter is
        // registered.
        try { engine.put("adapter", registry.contains(VersionAdapter.class)
            ? registry.get(VersionAdapter.class).getClass().getName() : "none"); } catch (Exception e) { failedSections.add("engine.adapter"); }
        try { engine.put("configPresent", registry.contains(ConfigService.class)); }
        catch (Exception e) { failedSections.add("engine.config"); }
        try {
            List<String> extensions = new ArrayList<>();
            if (registry.contains(ExtensionPoint.class)) {
                extensions.add(registry.get(ExtensionPoint.class).getId());
            }
            engine.put("extensions", extensions);
        } catch (Exception e) { failedSections.add("engine.extensions"); }
        return engine;
    }

    private Map<String, Object> collectRuntime() {
        Map<String, Object> runtime = new HashMap<>();
        try { runtime.put("activeTransactions", 0); } catch (Exception e) { failedSections.add("runtime.transactions"); }
        try { runtime.put("activeSnapshots", 0); } catch (Exception e) { failedSections.add("runtime.snapshots"); }
        try {
            // Memory figures from Runtime are in bytes; availableProcessors is the count the JVM
            // sees.
            Runtime rt = Runtime.getRuntime();
            runtime.put("maxMemory", rt.maxMemory());
            runtime.put("totalMemory", rt.totalMemory());
            runtime.put("freeMemory", rt.freeMemory());
            runtime.put("availableProcessors", rt.availableProcessors());
        } catch (Exception e) { failedSections.add("runtime.memory"); }
        try {
            // uptimeMs is milliseconds since JVM start and startTime is that start in epoch
            // milliseconds.
            RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();
            runtime.put("uptimeMs", mx.getUptime());
            runtime.put("startTime", mx.getStartTime());
        } catch (Exception e) { failedSections.add("runtime.performance"); }
        return runtime;
    }

    private Map<String, Object> collectLogs() {
        Map<String, Object> logs = new HashMap<>();
        // Collect from diagnostics service where available
        try {
            // With no DiagnosticsService registered, logs.json has neither engineLogs nor records,
            // and nothing is marked failed.
            if (registry.contains(DiagnosticsService.class)) {
                DiagnosticsService svc = registry.get(DiagnosticsService.class);
                logs.put("engineLogs", svc.getLogs());
                // Records are stored as their toString text so Gson writes plain strings.
                logs.put("records", svc.getRecords().stream().map(Object::toString).toList());
            }
        } catch (Exception e) { failedSections.add("logs.engineLogs"); }
        try { logs.put("rollbackHistory", List.of()); } catch (Exception e) { failedSections.add("logs.rollbackHistory"); }
        try { logs.put("validationFailures", List.of()); } catch (Exception e) { failedSections.add("logs.validationFailures"); }
        try { logs.put("exceptions", List.of()); } catch (Exception e) { failedSections.add("logs.exceptions"); }
        return logs;
    }

    private void writeSection(ZipOutputStream zos, String name, Map<String, Object> data) throws IOException {
        // Each section is one entry holding the map as JSON; closeEntry must end it before the
        // next putNextEntry.
        zos.putNextEntry(new ZipEntry(name));
        zos.write(GSON.toJson(data).getBytes());
        zos.closeEntry();
    }

    public List<String> getFailedSections() {
        // A copy of the list from the latest generate; empty before the first call.
        return List.copyOf(failedSections);
    }

    /**
     * sectionName is used verbatim as the zip entry name, with no .json added.
     */
    public interface SectionProvider {
        String sectionName();
        Map<String, Object> provide();
    }
}
