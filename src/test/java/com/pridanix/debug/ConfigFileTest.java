/*
 * Checks how config/pridanix.json is kept, fallen back from and reread, each test starting clients
 * with StandIn over its own @TempDir folder so no file is shared between tests. The first test
 * reads the saved overlay flag with Gson around overlay commands, then starts a second client on
 * the same folder to see the flag take effect. The second plants a truncated file before start and
 * expects the default values. The third edits the file under a running client and expects
 * /pridanix reload to pick the change up.
 */
package com.pridanix.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.pridanix.StandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** config/pridanix.json across starts, through the commands that change and read it. */
class ConfigFileTest {

    /**
     * Parses the whole file on each call; a missing key makes get return null and getAsBoolean
     * throw, so the file must already hold the key.
     */
    private static boolean overlaySaved(Path game) throws Exception {
        return JsonParser.parseString(Files.readString(game.resolve("config/pridanix.json"))).getAsJsonObject()
            .get("pridanix.debug_overlay_enabled").getAsBoolean();
    }

    @Test
    void toggledOverlayIsSavedAndVisibleOnTheNextStart(@TempDir Path game) throws Exception {
        try (StandIn client = StandIn.start(game)) {
            client.type("/pridanix config");
            // The file is expected to exist, with the overlay flag false, before any overlay
            // command has been typed.
            assertEquals(false, overlaySaved(game));
            // Toggle runs first so the saved flag is true by the time off runs.
            client.type("/pridanix debug overlay toggle", "/pridanix debug overlay off");
            // The file is read only after quit and the end of the try block, once the client has
            // stopped.
            client.quit();
        }
        // off changed the visibility only; the toggle's value stays saved.
        assertEquals(true, overlaySaved(game));

        // A new client on the same folder renders one frame, and the HUD title shows only if the
        // saved true flag was read back at start.
        String out = StandIn.run(game, List.of(), "frame");
        assertTrue(out.contains("[hud] PridaNix Debug"), out);
    }

    @Test
    void unreadableFileLeavesTheDefaults(@TempDir Path game) throws Exception {
        Files.createDirectories(game.resolve("config"));
        // The JSON is cut off mid-value, so the client must start anyway and report the default of
        // true.
        Files.writeString(game.resolve("config/pridanix.json"), "{\"pridanix.enabled\": fals");
        String out = StandIn.run(game, List.of(), "/pridanix config");
        assertTrue(out.contains("Enabled: true"), out);
    }

    @Test
    void reloadRereadsTheFile(@TempDir Path game) throws Exception {
        try (StandIn client = StandIn.start(game)) {
            assertTrue(client.type("/pridanix config").contains("Enabled: true"));
            Path file = game.resolve("config/pridanix.json");
            // The replace only matches the exact key, colon and space layout of the written file;
            // any other layout leaves the file unchanged and the test fails.
            Files.writeString(file, Files.readString(file).replace("\"pridanix.enabled\": true", "\"pridanix.enabled\": false"));
            String out = client.type("/pridanix reload", "/pridanix config");
            // Both outputs must be adjacent and in this order, which shows the config command
            // after the reload saw the edited value.
            assertTrue(out.contains("Configuration reloaded\n=== PridaNix Config ===\nEnabled: false"), out);
            client.quit();
        }
    }
}
