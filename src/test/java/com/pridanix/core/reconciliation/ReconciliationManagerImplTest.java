/*
 * Drives ReconciliationManagerImpl directly with three pending block placements at x 1 to 3 and
 * one server update per position. It checks that each comparison outcome sets the transaction's
 * state and its metric counter.
 */
package com.pridanix.core.reconciliation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.TransactionState;
import com.pridanix.core.registration.BlockRegistration;
import com.pridanix.core.services.DiagnosticsServiceImpl;
import com.pridanix.core.transaction.ActionTransactionImpl;
import com.pridanix.core.transaction.TransactionManagerImpl;
import com.pridanix.test.MockEventBus;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2626;
import net.minecraft.class_3965;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReconciliationManagerImplTest {

    @Test
    void serverStateConfirmsRejectsOrDefersThePendingAction(@TempDir Path dir) {
        MockEventBus bus = new MockEventBus();
        TransactionManagerImpl transactions = new TransactionManagerImpl(bus);
        // Three constructor collaborators are null here; the update path this test takes completes
        // without them.
        ReconciliationManagerImpl reconciliation = new ReconciliationManagerImpl(transactions, null, null, null, bus,
            new DiagnosticsServiceImpl(dir.resolve("pridanix.log")));
        // Each placement's optimistic reference is compared with the server's "stone": an equal
        // string confirms, a different string rejects, and a list that cannot be compared defers.
        UUID confirmed = pending(transactions, reconciliation, 1, "stone");
        UUID rejected = pending(transactions, reconciliation, 2, "dirt");
        UUID deferred = pending(transactions, reconciliation, 3, List.of());

        for (int x = 1; x <= 3; x++) {
            // Positions 1, 2 and 3 each meet exactly one pending placement, since pending builds
            // each one at x 64 2.
            reconciliation.observeServerUpdate(new class_2626(new class_2338(x, 64, 2), "stone"), null, 0L);
        }

        assertEquals(TransactionState.CONFIRMED, transactions.get(confirmed).getState());
        // A rejected placement ends rolled back, not merely marked as rejected.
        assertEquals(TransactionState.ROLLED_BACK, transactions.get(rejected).getState());
        assertEquals(TransactionState.WAITING_FOR_SERVER, transactions.get(deferred).getState());
        assertEquals(1, reconciliation.getMetrics().get("confirmedCount"));
        assertEquals(1, reconciliation.getMetrics().get("rejectedCount"));
        assertEquals(1, reconciliation.getMetrics().get("deferredCount"));
        // Only the deferred placement stays indexed for a later update; the confirmed and rejected
        // ones no longer count.
        assertEquals(1, reconciliation.getPendingMatchCount());
    }

    /** A placement at x 64 2 whose context is the hit result, as the hooks build it. */
    private static UUID pending(TransactionManagerImpl transactions, ReconciliationManagerImpl reconciliation, int x, Object optimistic) {
        class_3965 hit = new class_3965(new class_2338(x, 64, 2));
        ActionTransactionImpl tx = new ActionTransactionImpl.Builder().id(UUID.randomUUID())
            .actionType(ActionType.BLOCK_PLACEMENT).contextSnapshot(new BlockRegistration(hit, hit, null, hit))
            .optimisticStateReference(optimistic).timeoutTicks(100).creationTimeNanos(System.nanoTime())
            .state(TransactionState.QUEUED).build();
        transactions.register(tx);
        transactions.transition(tx.getId(), TransactionState.WAITING_FOR_SERVER);
        // Indexing makes the transaction reachable by position for observeServerUpdate and counts
        // it in getPendingMatchCount.
        reconciliation.indexPending(tx);
        return tx.getId();
    }
}
