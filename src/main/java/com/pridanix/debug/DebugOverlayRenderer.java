/*
 * Draws a text debug overlay of engine state, queue size, registry statistics and timing figures.
 * When the overlay is visible, render rebuilds the lines from the injected services and draws them
 * by reflection on the game client. It tries one set of client and context class names first and
 * then a second set; every failure is swallowed, so in that case nothing is drawn. Visibility
 * starts from config, toggle writes it back, and key presses reach toggle only through an F3/Alt
 * gate. The time between buildLines calls drives the fpsImpact figure.
 */
package com.pridanix.debug;

import com.pridanix.api.config.ConfigService;
import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.monitor.PerformanceMonitor;
import com.pridanix.api.monitor.TimingSnapshot;
import com.pridanix.api.registration.RegistrationEngine;
import com.pridanix.api.registration.StateRegistry;
import com.pridanix.api.registration.TransactionQueueManager;
import com.pridanix.core.config.ConfigConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.lwjgl.glfw.GLFW;

public class DebugOverlayRenderer {

    private final ConfigService configService;
    private final RegistrationEngine registrationEngine;
    private final StateRegistry stateRegistry;
    private final TransactionQueueManager queueManager;
    private final DiagnosticsService diagnosticsService;
    private final PerformanceMonitor performanceMonitor;
    private boolean visible;
    /**
     * Set at construction, so the first frame delta is measured from when the renderer was
     * created.
     */
    private long lastFrameTime = System.nanoTime();
    private double fpsImpact;
    private int timeoutCountdowns;
    private UUID selectedTransactionId;
    private int toggleKeyCode = GLFW.GLFW_KEY_L;
    private boolean toggleKeyRequiresF3 = true;

    public DebugOverlayRenderer(
            ConfigService configService,
            RegistrationEngine registrationEngine,
            StateRegistry stateRegistry,
            TransactionQueueManager queueManager,
            DiagnosticsService diagnosticsService,
            PerformanceMonitor performanceMonitor) {
        this.configService = configService;
        this.registrationEngine = registrationEngine;
        this.stateRegistry = stateRegistry;
        this.queueManager = queueManager;
        this.diagnosticsService = diagnosticsService;
        this.performanceMonitor = performanceMonitor;
        this.visible = configService.get(ConfigConstants.DEBUG_OVERLAY_ENABLED);
    }

    /**
     * Main render method. The graphics parameter is not used; the context is resolved via reflection.
     */
    public void render(Object graphics) {
        // While the overlay is hidden, buildLines does not run and lastFrameTime is not updated.
        // The first visible frame's delta therefore spans the whole hidden period.
        if (!visible) return;
        renderLines(buildLines());
    }

    /**
     * Alternative render consuming pre-computed lines.
     */
    public void renderText(Object textRenderer, Object graphics, List<String> lines) {
        // This path skips the visibility check and ignores both of its Object parameters.
        renderLines(lines);
    }

    private List<String> buildLines() {
        long now = System.nanoTime();
        long frameDelta = now - lastFrameTime;
        lastFrameTime = now;
        // The guard avoids dividing by a zero delta.
        if (frameDelta > 0) {
            double currentFps = 1_000_000_000.0 / frameDelta;
            // The result is clamped to the range 0 to 100. A 16.67 ms delta (60 fps) gives 0, 90
            // fps gives 50, 120 fps or more gives 100, and anything under 60 fps gives 0.
            fpsImpact = Math.min(100, Math.max(0, ((currentFps - 60) / 60.0) * 100));
        }

        List<String> lines = new ArrayList<>();
        lines.add("PridaNix Debug");
        lines.add("");
        lines.add("=== Engine Status ===");

        TimingSnapshot timing = performanceMonitor.getSnapshot();
        lines.add("  Engine: " + (registrationEngine.isRunning() ? "RUNNING" : "STOPPED"));
        // Each timing value is divided by 1000 and shown with a microsecond label.
        lines.add("  Tick Time: " + timing.tickDuration() / 1000 + "us");
        lines.add("  Registration: " + timing.registrationDuration() / 1000 + "us");
        lines.add("  Reconciliation: " + timing.reconciliationDuration() / 1000 + "us");
        lines.add("  Rollback: " + timing.rollbackDuration() / 1000 + "us");
        lines.add("");
        lines.add("=== Transactions ===");
        // Both this line and Queue Depth print the same queueManager.size() value.
        lines.add("  Pending: " + queueManager.size());
        lines.add("");
        lines.add("=== Registrations ===");
        // getStatistics is called again for the Registry Stats line, so the two lines may come
        // from different reads.
        lines.add("  Optimistic Blocks: " + stateRegistry.getStatistics().get("activeCount"));
        lines.add("  Queue Depth: " + queueManager.size());
        lines.add("");
        lines.add("=== Memory ===");
        lines.add("  Snapshot Memory: " + formatBytes(timing.snapshotMemory()));
        lines.add("  Transaction Count: " + timing.transactionCount());
        lines.add("  Avg Latency: " + timing.avgConfirmationLatency() / 1000 + "us");
        lines.add("");
        lines.add("  FPS Impact: " + String.format("%.1f", fpsImpact) + "%");
        lines.add("  Timeout Countdowns: " + timeoutCountdowns);
        lines.add("  Registry Stats: " + stateRegistry.getStatistics());

        if (selectedTransactionId != null) {
            lines.add("");
            lines.add("=== Selected Transaction ===");
            // A UUID's text form is always 36 characters, so the first 8 are its first hex group.
            lines.add("  ID: " + selectedTransactionId.toString().substring(0, 8) + "...");
        }

        return lines;
    }

    private void renderLines(List<String> lines) {
        // Try to build a GuiGraphics context via reflection
        try {
            // Any exception in this block, such as a missing class or method, drops through to the
            // second attempt.
            Class<?> mcClass = Class.forName("net.minecraft.client.Minecraft");
            Object client = mcClass.getMethod("getInstance").invoke(null);
            Object window = client.getClass().getMethod("getWindow").invoke(client);
            // Try GuiGraphics first
            Class<?> guiGraphicsClass = Class.forName("net.minecraft.client.gui.GuiGraphics");
            Object renderTarget = client.getClass().getMethod("getRenderTarget").invoke(client);
            // getConstructor matches parameter types exactly, so the lookup uses the runtime
            // classes of the window and render target.
            Object ctx = guiGraphicsClass.getConstructor(window.getClass(), renderTarget.getClass())
                .newInstance(window, renderTarget);
            renderWithContext(ctx, lines);
            // Returning here stops the second attempt from drawing the same lines again.
            return;
        } catch (Exception e1) {
            // no GuiGraphics, fall back to DrawContext
        }
        try {
            Class<?> mcClass = Class.forName("net.minecraft.client.MinecraftClient");
            Object client = mcClass.getMethod("getInstance").invoke(null);
            Class<?> drawContextClass = Class.forName("net.minecraft.client.gui.DrawContext");
            Object window = client.getClass().getMethod("getWindow").invoke(client);
            // This constructor is looked up with two Object parameters.
            Object ctx = drawContextClass.getConstructor(Object.class, Object.class)
                .newInstance(client, window);
            renderWithContext(ctx, lines);
        } catch (Exception e) {
            // no rendering context available
        }
    }

    private void renderWithContext(Object ctx, List<String> lines) {
        int x = 5;
        int y = 5;
        // Colours are ARGB ints with full alpha: white for plain lines, green for section headers
        // and orange for warnings.
        int color = 0xFFFFFFFF;
        int sectionColor = 0xFF55FF55;
        int warningColor = 0xFFFFAA00;
        int separation = 10;

        // Get text renderer via reflection
        try {
            Object font = resolveTextRenderer();
            for (String line : lines) {
                int lineColor = color;
                // For example, "=== Memory ===" is drawn green and "  Engine: STOPPED" is drawn
                // orange.
                if (line.startsWith("===")) lineColor = sectionColor;
                else if (line.contains("WARN") || line.contains("STOPPED")) lineColor = warningColor;
                // drawText(Font font, String text, int x, int y, int color, boolean shadow), looked up
                // with the font's own class, as getMethod matches parameter types exactly
                ctx.getClass().getMethod("drawText", font.getClass(), String.class, int.class, int.class, int.class, boolean.class)
                    .invoke(ctx, font, line, x, y, lineColor, true);
                // Lines start at y 5 and step 10 apart, so the third line is drawn at y 25.
                y += separation;
            }
        } catch (Exception e) {
            // Rendering method may not exist if context type doesn't have drawText
        }
    }

    /**
     * Tries getFont on the first client name, then the textRenderer field on the second. Returns
     * null if both fail, and then no line is drawn.
     */
    private Object resolveTextRenderer() {
        try {
            Class<?> mcClass = Class.forName("net.minecraft.client.Minecraft");
            Object client = mcClass.getMethod("getInstance").invoke(null);
            return client.getClass().getMethod("getFont").invoke(client);
        } catch (Exception e) {
            try {
                Class<?> mcClass = Class.forName("net.minecraft.client.MinecraftClient");
                Object client = mcClass.getMethod("getInstance").invoke(null);
                return client.getClass().getField("textRenderer").get(client);
            } catch (Exception e2) {
                return null;
            }
        }
    }

    /**
     * Key handling for overlay toggle.
     */
    public void handleKeyPress(int keyCode, int scanCode, int modifiers) {
        if (toggleKeyRequiresF3) {
            // With the F3 requirement on, either the Alt modifier or a true isF3Held() lets the key
            // through. Otherwise the press is dropped before the key code is compared.
            if ((modifiers & GLFW.GLFW_MOD_ALT) == 0) {
                // Check whether F3 is held
                if (!isF3Held()) return;
            }
        }
        // With the defaults (L, F3 required), pressing L without Alt toggles the overlay only
        // while F3 is held.
        if (keyCode == toggleKeyCode) toggle();
    }

    /**
     * A reflection failure anywhere returns false. That blocks the toggle when F3 is required and
     * the Alt modifier is absent.
     */
    private boolean isF3Held() {
        try {
            Class<?> mcClass = Class.forName("net.minecraft.client.Minecraft");
            Object client = mcClass.getMethod("getInstance").invoke(null);
            Object window = client.getClass().getMethod("getWindow").invoke(client);
            // getWindow on Window
            Object handle = window.getClass().getMethod("getWindow").invoke(window);
            // Window handle is long (GLFW window pointer)
            Object windowHandle = handle.getClass().getMethod("getHandle").invoke(handle);
            // Try Keyboard.isKeyDown first, then GLFW directly
            try {
                Class<?> keyboardClass = Class.forName("net.minecraft.client.Keyboard");
                return (Boolean) keyboardClass.getMethod("isKeyDown", long.class, int.class)
                    .invoke(null, (long) windowHandle, GLFW.GLFW_KEY_F3);
            } catch (Exception e) {
                // Fall back to GLFW direct
                return GLFW.glfwGetKey((long) windowHandle, GLFW.GLFW_KEY_F3) == GLFW.GLFW_PRESS;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public void selectTransaction(UUID transactionId) {
        this.selectedTransactionId = transactionId;
    }

    public void exportToDiagnostics() {
        diagnosticsService.recordMetric("overlay_export", 1);
    }

    public void toggle() {
        visible = !visible;
        // The change is saved under the config key's name. setVisible, by contrast, changes
        // visibility without saving it.
        configService.set(ConfigConstants.DEBUG_OVERLAY_ENABLED.name(), visible);
    }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean v) { this.visible = v; }
    public double getFpsImpact() { return fpsImpact; }
    /**
     * This value is only ever set from outside and is displayed as-is in the overlay.
     */
    public void setTimeoutCountdowns(int count) { this.timeoutCountdowns = count; }
    public int getTimeoutCountdowns() { return timeoutCountdowns; }
    public UUID getSelectedTransactionId() { return selectedTransactionId; }
    /**
     * Passing requiresF3 false lets any press of keyCode toggle the overlay, with no modifier
     * check.
     */
    public void setToggleKey(int keyCode, boolean requiresF3) {
        this.toggleKeyCode = keyCode;
        this.toggleKeyRequiresF3 = requiresF3;
    }

    private String formatBytes(long bytes) {
        // 1023 prints "1023 B", 1024 prints "1.0 KB", 1536 prints "1.5 KB" and 1048576 prints "1.0
        // MB".
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
