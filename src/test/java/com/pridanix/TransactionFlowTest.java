/*
 * Plays actions into the client and reads its transaction listing, its inspect output and its log
 * file to check how each action is registered, matched to a server update, rolled back or expired.
 * count and id pull occurrences and transaction ids out of that text, and each test starts a
 * client on a fresh temporary game directory.
 */
package com.pridanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Player actions through the game hooks, as the stand-in client plays them. */
class TransactionFlowTest {

    private static int count(String out, String type) {
        // Counts occurrences of " TYPE WAITING_FOR_SERVER": n occurrences split the text into n+1
        // pieces, and the -1 limit keeps an empty trailing piece, so a match at the very end still
        // counts; two matches give three pieces, hence 2.
        return out.split(" " + type + " WAITING_FOR_SERVER", -1).length - 1;
    }

    private static String id(String out, String type) {
        // Thirty-six hex digits and dashes is the text form of a UUID; the first one followed by
        // the type names the transaction, and a missing match fails the test with the whole output
        // as its message.
        Matcher m = Pattern.compile("([0-9a-f-]{36}) " + type + " ").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void intermediaryHooksRegisterEachActionAsTheTypeTheySend(@TempDir Path game) throws Exception {
        String out = StandIn.run(game, List.of(), "place 1 64 2", "break 5 60 5", "attack 6 60 6", "use",
            "click 3 0 pickup", "click 4 0 quick_move", "click 5 0 swap", "click 6 0 quick_craft", "click 7 0 throw",
            "/pridanix transaction list", "/pridanix status");

        assertEquals(1, count(out, "BLOCK_PLACEMENT"), out);
        assertEquals(2, count(out, "BLOCK_REMOVAL"), out);
        assertEquals(1, count(out, "ENTITY_INTERACT"), out);
        assertEquals(2, count(out, "INVENTORY_CLICK"), out);
        assertEquals(1, count(out, "INVENTORY_DRAG"), out);
        // The five counts add up to the seven pending transactions that the status line reports.
        assertTrue(out.contains("Pending Transactions: 7"), out);
        // One optimistic entry per transaction.
        assertTrue(out.contains("Snapshot Count: 7"), out);
    }

    @Test
    void mojangHooksRegisterEachActionAsTheTypeTheySend(@TempDir Path game) throws Exception {
        // With --game-version 26.1 the clicks also include clone and pickup_all, and four of the
        // seven clicks are counted as INVENTORY_CLICK.
        String out = StandIn.run(game, List.of("--game-version", "26.1"), "place 1 64 2", "break 5 60 5", "attack 6 60 6",
            "use", "click 1 0 pickup", "click 2 0 quick_move", "click 3 0 swap", "click 4 0 clone", "click 5 0 throw",
            "click 6 0 quick_craft", "click 7 0 pickup_all", "/pridanix transaction list");

        assertEquals(1, count(out, "BLOCK_PLACEMENT"), out);
        assertEquals(2, count(out, "BLOCK_REMOVAL"), out);
        assertEquals(1, count(out, "ENTITY_INTERACT"), out);
        assertEquals(4, count(out, "INVENTORY_CLICK"), out);
        assertEquals(1, count(out, "INVENTORY_DRAG"), out);
    }

    @Test
    void serverUpdateIsMatchedToThePendingActionAtItsPosition(@TempDir Path game) throws Exception {
        String placed;
        String unmatched;
        String clicked;
        try (StandIn client = StandIn.start(game)) {
            String list = client.type("place 1 64 2", "/pridanix transaction list");
            placed = id(list, "BLOCK_PLACEMENT");
            // Removing the first id from the listing leaves the second placement's id as the first
            // match of its type.
            unmatched = id(client.type("place 2 64 2", "/pridanix transaction list").replace(placed, ""), "BLOCK_PLACEMENT");
            // A block state is not comparable with the optimistic registration, so the resolver
            // defers the decision and the action keeps waiting.
            String inspect = client.type("server block 1 64 2 stone", "/pridanix transaction inspect " + placed);
            assertTrue(inspect.contains("State: WAITING_FOR_SERVER"), inspect);
            // A click is matched by the slot the hook recorded.
            clicked = id(client.type("click 3 0 pickup", "/pridanix transaction list"), "INVENTORY_CLICK");
            // The inventory update for slot 3 reaches the click registered from slot 3.
            client.type("server inventory 3 stone");
            client.quit();
        }
        String log = Files.readString(game.resolve("logs/pridanix.log"));
        assertTrue(log.contains("Deferred " + placed), log);
        // The second placement, at 2 64 2, received no server update, so it was never deferred.
        assertFalse(log.contains("Deferred " + unmatched), log);
        assertTrue(log.contains("Deferred " + clicked), log);
    }

    @Test
    void unansweredActionTimesOutAndRollsBackFromItsSnapshot(@TempDir Path game) throws Exception {
        String placed;
        try (StandIn client = StandIn.start(game)) {
            String list = client.type("place 1 64 2", "click 3 0 pickup", "/pridanix transaction list");
            placed = id(list, "BLOCK_PLACEMENT");
            String clicked = id(list, "INVENTORY_CLICK");
            String rollback = client.type("/pridanix rollback " + clicked, "/pridanix transaction inspect " + clicked);
            assertTrue(rollback.contains("Rolled back transaction: " + clicked), rollback);
            assertTrue(rollback.contains("State: ROLLED_BACK"), rollback);

            // By now the click is rolled back and the ticks have expired the placement, so neither
            // a transaction nor a snapshot is left.
            String after = client.type("tick 130", "/pridanix transaction list", "/pridanix status");
            assertTrue(after.contains("Pending: 0"), after);
            assertTrue(after.contains("Snapshot Count: 0"), after);
            client.quit();
        }
        String log = Files.readString(game.resolve("logs/pridanix.log"));
        assertTrue(log.contains("Expired " + placed), log);
        // Both rollbacks, the manual one and the one by expiry, found the snapshot their
        // transaction created.
        assertFalse(log.contains("No snapshot found"), log);
    }

    @Test
    void disconnectReconcilesWhatIsPending(@TempDir Path game) throws Exception {
        String placed;
        try (StandIn client = StandIn.start(game, "--game-version", "26.1")) {
            placed = id(client.type("place 1 64 2", "/pridanix transaction list"), "BLOCK_PLACEMENT");
            // 26.x has no tick hook, so nothing expires the action until the disconnect.
            String out = client.type("server block 9 9 9 stone", "tick 110", "/pridanix transaction list",
                "disconnect", "/pridanix transaction inspect " + placed);
            // The update at 9 9 9 matches nothing and the ticks do nothing, so the placement is
            // still waiting until the disconnect rolls it back.
            assertTrue(out.contains(placed + " BLOCK_PLACEMENT WAITING_FOR_SERVER"), out);
            assertTrue(out.contains("State: ROLLED_BACK"), out);
            client.quit();
        }
        // The disconnect leaves the same Expired log line that a timeout writes.
        assertTrue(Files.readString(game.resolve("logs/pridanix.log")).contains("Expired " + placed));
    }
}
