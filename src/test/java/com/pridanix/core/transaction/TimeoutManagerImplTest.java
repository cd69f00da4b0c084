/*
 * Checks that TimeoutManagerImpl, on a tick past a scheduled transaction's lifetime, has the real
 * rollback engine restore it. The state becomes ROLLED_BACK, the expiry is counted, a completion
 * event is published and the snapshot is used up.
 */
package com.pridanix.core.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.TransactionState;
import com.pridanix.core.reconciliation.StateRegistryImpl;
import com.pridanix.core.renderer.AnimationManager;
import com.pridanix.core.renderer.RendererBridgeImpl;
import com.pridanix.core.rollback.RollbackEngineImpl;
import com.pridanix.core.services.DiagnosticsServiceImpl;
import com.pridanix.core.snapshot.SnapshotManagerImpl;
import com.pridanix.test.MockEventBus;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimeoutManagerImplTest {

    @Test
    void expiredTransactionIsRestoredByTheRollbackEngine(@TempDir Path dir) {
        MockEventBus bus = new MockEventBus();
        DiagnosticsServiceImpl diagnostics = new DiagnosticsServiceImpl(dir.resolve("pridanix.log"));
        SnapshotManagerImpl snapshots = new SnapshotManagerImpl();
        StateRegistryImpl states = new StateRegistryImpl(snapshots, null, bus);
        RollbackEngineImpl rollback = new RollbackEngineImpl(snapshots, states, bus, diagnostics,
            new RendererBridgeImpl(states, new AnimationManager()));
        TimeoutManagerImpl timeouts = new TimeoutManagerImpl(rollback, new TransactionManagerImpl(bus), bus, diagnostics);
        AtomicLong now = new AtomicLong(0);
        // An injected time source lets the test set the clock through an AtomicLong instead of
        // using real time.
        timeouts.setTimeSource(now::get);
        ActionTransactionImpl tx = new ActionTransactionImpl.Builder().id(UUID.randomUUID())
            .actionType(ActionType.BLOCK_PLACEMENT).timeoutTicks(20).state(TransactionState.WAITING_FOR_SERVER).build();
        // The snapshot that the rollback restores is created before scheduling.
        snapshots.createSnapshot(tx.getId(), "previous block", null);
        timeouts.schedule(tx);

        // The clock jumps from 0 to MAX_LIFETIME_TICKS times TICK_NANOS nanoseconds, the lifetime
        // cap in nanoseconds, so the transaction scheduled at time 0 has reached it on this one
        // tick.
        now.set(TimeoutManagerImpl.MAX_LIFETIME_TICKS * TimeoutManagerImpl.TICK_NANOS);
        timeouts.onTick();

        assertEquals(TransactionState.ROLLED_BACK, tx.getState());
        assertEquals(1, timeouts.getExpiredCount());
        assertTrue(bus.getPublishedEvents().stream().anyMatch(e -> e instanceof RollbackEngineImpl.RollbackCompletedEvent));
        // The rollback removes the snapshot it used, so none remains for the id.
        assertEquals(null, snapshots.getSnapshot(tx.getId()));
    }
}
