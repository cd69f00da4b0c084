/*
 * Runs the standin.StandInClient program in its own JVM and checks its console output and the
 * files it leaves in the temporary game directory.
 */
package com.pridanix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PridaNixModTest {

    @Test
    void startRunsTheEngineWithEveryServiceJoined(@TempDir Path game) throws Exception {
        // The output holds what the status command printed plus what was printed while quitting.
        String out = StandIn.run(game, List.of("--mods", "litematica"), "/pridanix status");

        assertTrue(out.contains("Engine State: RUNNING"), out);
        assertTrue(out.contains("Detected potentially incompatible mod: litematica"), out);
        assertTrue(Files.readString(game.resolve("logs/pridanix.log")).contains("Integration order verified: Phase 1-4 correct"));
    }

    @Test
    void quitStopsTheEngineAndFlushesDiagnostics(@TempDir Path game) throws Exception {
        // With no lines typed the client only starts, ends an empty batch and quits, so the log
        // reflects one full start and stop.
        StandIn.run(game, List.of());

        String log = Files.readString(game.resolve("logs/pridanix.log"));
        assertTrue(log.contains("[INFO] [lifecycle] Initialization complete"), log);
        // Stopping registrations cleared the timeouts before the flush.
        assertTrue(log.contains("[INFO] [timeout] Cleared all state"), log);
        // The JSON export follows the flushed lines and holds them again.
        assertTrue(log.contains("\"lifecycle\": ["), log);
        assertTrue(Files.exists(game.resolve("config/pridanix.json")));
    }
}
