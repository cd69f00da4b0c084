/*
 * Five events that mark an ActionTransaction's course: created, committed, rolled back, expired
 * and queued. They all share one shape, a transaction reference, the construction time, no
 * cancellation and the POST phase, so only the event class tells a handler which step happened.
 * Because the transaction is held by reference, anything a handler reads from it reflects the
 * transaction when it is read.
 */
package com.pridanix.core.events;

import com.pridanix.api.events.HeroEvent;
import com.pridanix.api.registration.ActionTransaction;

public final class TransactionEvent {

    /**
     * No instances; the class only groups the nested events.
     */
    private TransactionEvent() {}

    public static final class TransactionCreated implements HeroEvent {
        /**
         * Set when the event object is constructed.
         */
        private final long timestamp = System.currentTimeMillis();
        private final ActionTransaction transaction;

        public TransactionCreated(ActionTransaction transaction) {
            this.transaction = transaction;
        }

        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
        public ActionTransaction getTransaction() { return transaction; }
    }

    public static final class TransactionCommitted implements HeroEvent {
        private final long timestamp = System.currentTimeMillis();
        private final ActionTransaction transaction;

        public TransactionCommitted(ActionTransaction transaction) {
            this.transaction = transaction;
        }

        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
        public ActionTransaction getTransaction() { return transaction; }
    }

    /**
     * Holds the transaction the rollback applied to; the event carries no reason or error.
     */
    public static final class TransactionRolledBack implements HeroEvent {
        private final long timestamp = System.currentTimeMillis();
        private final ActionTransaction transaction;

        public TransactionRolledBack(ActionTransaction transaction) {
            this.transaction = transaction;
        }

        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
        public ActionTransaction getTransaction() { return transaction; }
    }

    /**
     * Carries no expiry time of its own; the timestamp is when this event object was created.
     */
    public static final class TransactionExpired implements HeroEvent {
        private final long timestamp = System.currentTimeMillis();
        private final ActionTransaction transaction;

        public TransactionExpired(ActionTransaction transaction) {
            this.transaction = transaction;
        }

        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
        public ActionTransaction getTransaction() { return transaction; }
    }

    /**
     * Same shape as the other four, with no queue position or other data added.
     */
    public static final class TransactionQueuedEvent implements HeroEvent {
        private final long timestamp = System.currentTimeMillis();
        private final ActionTransaction transaction;

        public TransactionQueuedEvent(ActionTransaction transaction) {
            this.transaction = transaction;
        }

        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
        public ActionTransaction getTransaction() { return transaction; }
    }
}
