/*
 * Builds a registration engine over real transaction, queue, state, snapshot and timeout managers.
 * It checks that a confirmed inventory click has left the queue after the next tick and is counted
 * as a confirmation with no rollback.
 */
package com.pridanix.core.registration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pridanix.api.registration.ActionContext;
import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.TransactionState;
import com.pridanix.core.reconciliation.StateRegistryImpl;
import com.pridanix.core.services.DiagnosticsServiceImpl;
import com.pridanix.core.snapshot.SnapshotManagerImpl;
import com.pridanix.core.transaction.TimeoutManagerImpl;
import com.pridanix.core.transaction.TransactionManagerImpl;
import com.pridanix.core.transaction.TransactionQueueManagerImpl;
import com.pridanix.test.MockEventBus;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegistrationEngineImplTest {

    @Test
    void confirmedTransactionLeavesTheQueueWithoutRollback(@TempDir Path dir) {
        MockEventBus bus = new MockEventBus();
        TransactionManagerImpl transactions = new TransactionManagerImpl(bus);
        SnapshotManagerImpl snapshots = new SnapshotManagerImpl();
        StateRegistryImpl states = new StateRegistryImpl(snapshots, null, bus);
        TransactionQueueManagerImpl queue = new TransactionQueueManagerImpl();
        // The timeout manager gets null for its rollback engine, and the engine is initialized
        // before anything is registered.
        RegistrationEngineImpl engine = new RegistrationEngineImpl(transactions, queue, states, bus,
            new TimeoutManagerImpl(null, transactions, bus, new DiagnosticsServiceImpl(dir.resolve("pridanix.log"))), snapshots);
        engine.initialize();
        // Only the selected slot, 3, is given; every other context value is null and the dimension
        // is empty.
        engine.register(new ActionRequestImpl(ActionType.INVENTORY_CLICK, null, null, new ActionContext() {
            @Override public Object getTargetPosition() { return null; }
            @Override public Object getHitResult() { return null; }
            @Override public Object getHeldItem() { return null; }
            @Override public int getSelectedSlot() { return 3; }
            @Override public Object getFacing() { return null; }
            @Override public String getDimension() { return ""; }
        }));
        // Registration alone leaves the click in WAITING_FOR_SERVER, where the test picks it up by
        // state.
        ActionTransaction tx = transactions.getAllInState(TransactionState.WAITING_FOR_SERVER).iterator().next();

        engine.confirm(tx.getId());
        engine.onTick();

        assertEquals(0, queue.size());
        assertEquals(TransactionState.CONFIRMED, tx.getState());
        assertEquals(0, states.getStatistics().getRollbackCount());
        // A confirm count of 1 with a rollback count of 0 shows that the click went through the
        // confirm path alone.
        assertEquals(1, states.getStatistics().getConfirmCount());
    }
}
