/*
 * Keeps one single-thread executor for background engine work and stops it on request, logging
 * through the diagnostics service how many queued tasks were discarded.
 */
package com.pridanix.core.concurrent;

import com.pridanix.api.diagnostics.DiagnosticsService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs engine work off the game thread on one daemon thread, which is only started by the first
 * task. Shutdown does not wait for queued work, so it may run from a JVM shutdown hook.
 */
public class BackgroundExecutor
{
    private final DiagnosticsService diagnostics;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "pridanix-background");
        // A daemon thread does not keep the JVM from exiting, so pending background work never
        // delays the exit.
        thread.setDaemon(true);
        return thread;
    });

    public BackgroundExecutor(DiagnosticsService diagnostics)
    {
        this.diagnostics = diagnostics;
    }

    /**
     * Drops queued tasks and interrupts a running one. A second call finds the executor already
     * shut down and does nothing.
     */
    public void shutdown()
    {
        if (!executor.isShutdown())
        {
            // shutdownNow returns the tasks that never started; only their count is kept, for the
            // log line.
            int dropped = executor.shutdownNow().size();
            diagnostics.log("background", "INFO", "Background executor stopped, " + dropped + " queued task(s) dropped");
        }
    }
}
