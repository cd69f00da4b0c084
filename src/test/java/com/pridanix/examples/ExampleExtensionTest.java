/*
 * Starts a client with a second mod loaded from src/test/mods/example, types that mod's /pridanix
 * example command and a placement, and then checks the command's feedback and the lines left in
 * logs/pridanix.log. The config written before start sets the log level and a timeout of 90, which
 * the command must echo back.
 */
package com.pridanix.examples;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridanix.StandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The example extension, registered by a second mod loaded beside PridaNix. */
class ExampleExtensionTest {

    @Test
    void secondModRegistersTheExampleExtension(@TempDir Path game) throws Exception {
        // DEBUG lets the extension's listener log what it hears.
        Files.createDirectories(game.resolve("config"));
        // The command must report the timeout as 90, which shows the file was read before the
        // second mod's command ran.
        Files.writeString(game.resolve("config/pridanix.json"), "{\"pridanix.log_level\": \"DEBUG\", \"pridanix.transaction_timeout_ticks\": 90}");
        // The second path is resolved against the working directory of the test run.
        try (StandIn client = StandIn.start(game, Paths.get("src/test/mods/example"))) {
            // A developer command of the second mod, typed like the built-in ones.
            String out = client.type("/pridanix example", "place 1 64 2");
            // getExtension must return the same object as the only element of getExtensions. \S+
            // stops at spaces, so a list of two would fail to match.
            Matcher m = Pattern.compile("getExtension: (\\S+), getExtensions: \\[(\\S+)\\], rule: example:custom_packet, running: true, timeout: 90").matcher(out);
            assertTrue(m.find() && m.group(1).equals(m.group(2)) && m.group(1).contains("ExampleExtension@"), out);
            client.quit();
        }
        // Read after the client has quit, so every line has been written.
        String log = Files.readString(game.resolve("logs/pridanix.log"));
        assertTrue(log.contains("[INFO] [example] ExampleExtension initializing"), log);
        assertTrue(log.contains("[INFO] [example] Registration rule registered"), log);
        // The dispatched event comes from the placement typed after the example command.
        assertTrue(log.contains("[DEBUG] [example] Event received: ActionDispatchedEvent"), log);
    }
}
