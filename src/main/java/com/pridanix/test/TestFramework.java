package com.pridanix.test;

import com.pridanix.api.events.EventBus;
import com.pridanix.api.events.HeroEvent;
import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.TransactionState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Test utilities for PridaNix — provides mock implementations of
 * core interfaces for use in unit and integration tests.
 */
public final class TestFramework {

    /**
     * Static helpers only; no instances.
     */
    private TestFramework() {}

    /**
     * Create a mock transaction with minimal required fields.
     */
    public static ActionTransaction createTransaction(ActionType type) {
        // Each call gets a fresh random id, starts in CREATED at tick 0, and is typed as
        // ActionTransaction, which hides setState.
        return new MockTransaction(
                UUID.randomUUID(),
                type,
                TransactionState.CREATED,
                0
        );
    }

    /**
     * Create a mock transaction with a specific ID and type.
     */
    public static ActionTransaction createTransaction(UUID id, ActionType type) {
        return new MockTransaction(
                id,
                type,
                TransactionState.CREATED,
                0
        );
    }

    /**
     * Create a mock transaction with a specific state.
     */
    public static ActionTransaction createTransaction(UUID id, ActionType type, TransactionState state) {
        return new MockTransaction(
                id,
                type,
                state,
                0
        );
    }

    /**
     * Create a mock transaction whose state can be changed afterwards.
     */
    public static MockTransaction createMockTransaction(UUID id, ActionType type) {
        // Returns the concrete type so tests can move the transaction through states with
        // setState.
        return new MockTransaction(
                id,
                type,
                TransactionState.CREATED,
                0
        );
    }

    /**
     * Create an in-memory event bus for testing.
     */
    public static MockEventBus createEventBus() {
        return new MockEventBus();
    }

    /**
     * Return a copy of the events published on a mock event bus; empty for any other bus.
     */
    public static List<HeroEvent> collectEvents(EventBus bus) {
        if (bus instanceof MockEventBus mock) {
            // Returns a new list, so adding to or removing from it leaves the bus's record
            // untouched. The events themselves are the same objects.
            return new ArrayList<>(mock.getPublishedEvents());
        }
        // This list is immutable: adding to it throws, unlike the list returned for a mock bus.
        return List.of();
    }

    /**
     * Check whether a transaction is in the expected state.
     */
    public static boolean isTransactionInState(ActionTransaction tx, TransactionState state) {
        // Compares by reference. A null tx throws NullPointerException.
        return tx.getState() == state;
    }

    /**
     * Format a transaction for debugging output.
     */
    public static String formatTransactionSummary(ActionTransaction tx) {
        // Null parts print as "null", so this is usable on partly built transactions.
        return "Transaction[" + tx.getId() + "] type=" + tx.getActionType()
                + " state=" + tx.getState()
                + " tag=" + tx.getDiagnosticsTag();
    }
}
