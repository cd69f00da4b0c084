/*
 * Drives one client, started once for the whole class, through each /pridanix subcommand and
 * checks the figures it prints. Because every test shares that client, counts are never compared
 * with fixed numbers: a test reads a figure, acts, reads it again and expects a set rise. Tests
 * that need a clean state use StandIn.run on a folder of their own. One test skips the client and
 * builds a DebugCommand over its own TransactionManagerImpl, dispatching through a fresh
 * CommandDispatcher.
 */
package com.pridanix.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.pridanix.StandIn;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.TransactionState;
import com.pridanix.core.transaction.TransactionManagerImpl;
import com.pridanix.test.MockTransaction;
import com.pridanix.test.TestFramework;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_7157;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each /pridanix command typed into one running client, before and after the actions whose
 * figures it shows.
 */
class DebugCommandTest {

    @TempDir
    static Path game;
    /**
     * Shared by every test. JUnit does not fix method order, so a test must not depend on what
     * another left behind.
     */
    static StandIn client;

    @BeforeAll
    static void start() throws Exception {
        client = StandIn.start(game);
    }

    @AfterAll
    static void stop() throws Exception {
        client.quit();
    }

    /**
     * Takes the first place where the label is followed by ':' or '=', an optional space and
     * digits, so "Pending Transactions: 3" gives 3. Pattern.quote keeps the label literal. Only
     * digits are read, so "0.7" gives 0. When the label is absent the test fails and shows the
     * whole output.
     */
    private static long figure(String out, String label) {
        Matcher m = Pattern.compile(Pattern.quote(label) + "[:=] ?(\\d+)").matcher(out);
        assertTrue(m.find(), label + " in:\n" + out);
        return Long.parseLong(m.group(1));
    }

    /** The id of the transaction the lines add to the waiting ones. */
    private static String newId(String type, String... lines) throws Exception {
        // The ids already listed are recorded first, so the one added by the lines can be told
        // apart.
        String before = client.type("/pridanix transaction list");
        String after = client.type(lines);
        // 36 hex digits and dashes, the length of a UUID in text form, then a space and the action
        // type.
        Matcher m = Pattern.compile("([0-9a-f-]{36}) " + type).matcher(after);
        while (m.find()) {
            // Returns the first listed id of this type that was absent before. If there is none,
            // the test fails with the later output.
            if (!before.contains(m.group(1))) {
                return m.group(1);
            }
        }
        throw new AssertionError(after);
    }

    @Test
    void status() throws Exception {
        String before = client.type("/pridanix status");
        // One placement must add exactly one pending transaction and one snapshot. Only the
        // difference is checked, so leftovers from other tests do not matter.
        String after = client.type("place 1 64 2", "/pridanix status");
        assertTrue(after.contains("Engine State: RUNNING"), after);
        assertEquals(figure(before, "Pending Transactions") + 1, figure(after, "Pending Transactions"));
        assertEquals(figure(before, "Snapshot Count") + 1, figure(after, "Snapshot Count"));
    }

    @Test
    void config() throws Exception {
        assertTrue(client.type("/pridanix config").contains("Enabled: true"));
    }

    @Test
    void transactionListAndInspect() throws Exception {
        // The list is typed in the same call so that newId can find the new id in that output.
        String id = newId("BLOCK_PLACEMENT", "place 9 64 9", "/pridanix transaction list");
        // One call covers all three outcomes: a known id, text that is not a UUID, and a
        // well-formed UUID with no transaction.
        String inspect = client.type("/pridanix transaction inspect " + id, "/pridanix transaction inspect nope",
            "/pridanix transaction inspect 00000000-0000-0000-0000-000000000000");
        assertTrue(inspect.contains("Type: BLOCK_PLACEMENT"), inspect);
        assertTrue(inspect.contains("State: WAITING_FOR_SERVER"), inspect);
        assertTrue(inspect.contains("Invalid UUID: nope"), inspect);
        assertTrue(inspect.contains("Transaction not found: 00000000-0000-0000-0000-000000000000"), inspect);
    }

    @Test
    void rollback() throws Exception {
        // The click leaves a transaction that is still waiting, so the rollback goes through, and
        // the inspect after it shows the new state.
        String id = newId("INVENTORY_CLICK", "click 8 0 pickup", "/pridanix transaction list");
        String rolled = client.type("/pridanix rollback " + id, "/pridanix transaction inspect " + id, "/pridanix rollback nope",
            "/pridanix rollback 00000000-0000-0000-0000-000000000000");
        assertTrue(rolled.contains("Rolled back transaction: " + id), rolled);
        assertTrue(rolled.contains("State: ROLLED_BACK"), rolled);
        assertTrue(rolled.contains("Invalid UUID: nope"), rolled);
        assertTrue(rolled.contains("Transaction not found: 00000000-0000-0000-0000-000000000000"), rolled);
    }

    /** No server update the hooks see is confirmed by the resolver, so the manager confirms one. */
    @Test
    void rollbackOfAConfirmedTransactionIsRefused() {
        // A manager of its own, outside the client, so confirming a transaction touches nothing
        // the other tests share.
        TransactionManagerImpl transactions = new TransactionManagerImpl(TestFramework.createEventBus());
        MockTransaction tx = TestFramework.createMockTransaction(UUID.randomUUID(), ActionType.BLOCK_PLACEMENT);
        transactions.register(tx);
        transactions.transition(tx.getId(), TransactionState.WAITING_FOR_SERVER);
        transactions.transition(tx.getId(), TransactionState.CONFIRMED);
        // Apart from the manager and the registry, every collaborator is null, so the refusal path
        // must use none of them.
        new DebugCommand(null, null, null, null, transactions, null, null, null, null, new DeveloperCommandRegistry()).register();
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        // Invoking the event fills this fresh dispatcher from every listener registered on it so
        // far, including the one the register call above is expected to have added.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157());
        List<String> feedback = new ArrayList<>();

        // There is no leading slash, since the dispatcher gets the command text itself. The
        // anonymous source collects feedback instead of printing it.
        dispatcher.execute("pridanix rollback " + tx.getId(), new FabricClientCommandSource() {
            @Override
            public void sendFeedback(class_2561 message) {
                feedback.add(message.getString());
            }
        });

        // Exactly one line is expected: the refusal, with no success message.
        assertEquals(List.of("Transaction already committed or destroyed"), feedback);
    }

    @Test
    void snapshot() throws Exception {
        String before = client.type("/pridanix snapshot");
        String after = client.type("click 1 0 pickup", "/pridanix snapshot");
        // A single click must raise both registrations and active transactions by one.
        assertEquals(figure(before, "Registrations") + 1, figure(after, "Registrations"));
        assertEquals(figure(before, "Active Transactions") + 1, figure(after, "Active Transactions"));
    }

    @Test
    void stats() throws Exception {
        String before = client.type("/pridanix stats");
        // The ticks give the average a value. Because figure reads only whole digits, the printed
        // average must be at least 1.
        String after = client.type("click 2 0 pickup", "tick 2", "/pridanix stats");
        assertEquals(figure(before, "activeCount") + 1, figure(after, "activeCount"));
        assertTrue(figure(after, "Avg Tick") > 0, after);
    }

    @Test
    void debugOverlayOnOffAndToggle() throws Exception {
        // Each state is checked on a rendered frame. After off, a frame must contain no HUD line
        // at all.
        assertTrue(client.type("/pridanix debug overlay on", "frame").contains("[hud]   Engine: RUNNING"));
        assertFalse(client.type("/pridanix debug overlay off", "frame").contains("[hud]"));
        // Toggling twice in one call leaves the overlay off again, the state the key presses below
        // start from.
        String toggled = client.type("/pridanix debug overlay toggle", "frame", "/pridanix debug overlay toggle");
        assertTrue(toggled.contains("Debug overlay enabled"), toggled);
        assertTrue(toggled.contains("[hud]   Pending: "), toggled);
        assertTrue(toggled.contains("Debug overlay disabled"), toggled);
        // F3+L (modifier bit 4 stands for F3) through the keyboard hook.
        assertTrue(client.type("key 76 4", "frame").contains("[hud] PridaNix Debug"));
        assertFalse(client.type("key 76 4", "frame").contains("[hud]"));
    }

    @Test
    void debugMonitor() throws Exception {
        String before = client.type("/pridanix debug monitor");
        String after = client.type("click 3 0 pickup", "/pridanix debug monitor");
        // Each click must raise the monitor's transaction count by one.
        assertEquals(figure(before, "Transaction Count") + 1, figure(after, "Transaction Count"));
    }

    @Test
    void debugExportAndDiagnostics() throws Exception {
        // This holds only while no test before it has exported in the shared client.
        assertFalse(client.type("/pridanix diagnostics").contains("overlay_export"));
        String out = client.type("/pridanix debug export", "/pridanix diagnostics");
        assertTrue(out.contains("Diagnostics exported"), out);
        // The counter must read 1 after this single export, so no other test may export in this
        // client.
        assertTrue(out.contains("overlay_export: 1"), out);
    }

    @Test
    void debugTimings() throws Exception {
        String before = client.type("/pridanix debug timings");
        String after = client.type("tick 3", "/pridanix debug timings");
        // Exactly three ticks may run between the two reads.
        assertEquals(figure(before, "total_ticks") + 3, figure(after, "total_ticks"));
    }

    @Test
    void simulate() throws Exception {
        // Each simulate reports its waiting count, and the second count must be one higher than
        // the first.
        String out = client.type("/pridanix simulate", "/pridanix simulate");
        Matcher m = Pattern.compile("registered, (\\d+) waiting").matcher(out);
        assertTrue(m.find(), out);
        long first = Long.parseLong(m.group(1));
        assertTrue(m.find(), out);
        assertEquals(first + 1, Long.parseLong(m.group(1)));
    }

    @Test
    void adapter() throws Exception {
        // The trailing newline pins the whole version, so a longer one such as 1.21.1 does not
        // match.
        assertTrue(client.type("/pridanix adapter").contains("Supported Version: 1.21\n"));
    }

    @Test
    void adapterOf26(@TempDir Path other) throws Exception {
        // A separate client started with --game-version 26.1 must report that version and the full
        // 26.1.0 version line.
        String out = StandIn.run(other, List.of("--game-version", "26.1"), "/pridanix adapter");
        assertTrue(out.contains("Supported Version: 26.1\n"), out);
        assertTrue(out.contains("Version: 26.1.0\n"), out);
    }

    @Test
    void registrationDisable(@TempDir Path other) throws Exception {
        // A fresh client in its own folder keeps the module disabled only there. After the
        // disable, only the click is expected to become pending.
        String out = StandIn.run(other, List.of(), "/pridanix registration disable block_registration",
            "place 1 64 2", "click 3 0 pickup", "/pridanix transaction list");
        assertTrue(out.contains("Registration module disabled: block_registration"), out);
        // The newline after "Pending: 1" rules out counts such as 10.
        assertTrue(out.contains("Pending: 1\n") && out.contains(" INVENTORY_CLICK "), out);
    }

    @Test
    void unknownInputIsAnError() throws Exception {
        // The output must begin with the error line, with nothing printed before it.
        assertTrue(client.type("/pridanix nothing").startsWith("Error: "));
    }
}
