/*
 * Checks that TransactionManagerImpl stores its own ActionTransactionImpl for a handed-in mock and
 * moves only that copy's state.
 */
package com.pridanix.core.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.TransactionState;
import com.pridanix.test.MockTransaction;
import com.pridanix.test.TestFramework;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class TransactionManagerImplTest {

    @Test
    void handlersOwnTransactionIsKeptAsACopyWhoseStateTheManagerMoves() {
        TransactionManagerImpl manager = new TransactionManagerImpl(TestFramework.createEventBus());
        MockTransaction handed = TestFramework.createMockTransaction(UUID.randomUUID(), ActionType.BLOCK_REMOVAL);

        manager.register(handed);
        ActionTransaction kept = manager.get(handed.getId());
        assertTrue(kept instanceof ActionTransactionImpl);
        assertEquals(ActionType.BLOCK_REMOVAL, kept.getActionType());
        // The kept copy starts in REGISTERED, while the handed mock is in CREATED.
        assertEquals(TransactionState.REGISTERED, kept.getState());

        assertTrue(manager.transition(handed.getId(), TransactionState.WAITING_FOR_SERVER));
        // Both steps, REGISTERED to WAITING_FOR_SERVER and then to CONFIRMED, are accepted and
        // reported with true.
        assertTrue(manager.transition(handed.getId(), TransactionState.CONFIRMED));
        assertEquals(TransactionState.CONFIRMED, manager.get(handed.getId()).getState());
        // The transitions did not reach the handed object, which keeps its CREATED state.
        assertTrue(TestFramework.isTransactionInState(handed, TransactionState.CREATED));
    }
}
