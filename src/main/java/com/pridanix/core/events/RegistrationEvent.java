/*
 * Defines four non-cancelable POST-phase events that follow an ActionTransaction through
 * registration: created, succeeded, failed and cancelled. Each stores a reference to the
 * transaction object, so a handler reads its state at handling time, not at event creation, and
 * each stamps its own construction time. Only the failure event adds a reason string.
 */
package com.pridanix.core.events;

import com.pridanix.api.events.HeroEvent;
import com.pridanix.api.registration.ActionTransaction;

public final class RegistrationEvent {

    /**
     * No instances; the class only groups the nested events.
     */
    private RegistrationEvent() {}

    public static final class RegistrationCreatedEvent implements HeroEvent {
        /**
         * Captured when the event object is constructed.
         */
        private final long timestamp = System.currentTimeMillis();
        private final ActionTransaction transaction;

        public RegistrationCreatedEvent(ActionTransaction transaction) {
            this.transaction = transaction;
        }

        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
        public ActionTransaction getTransaction() { return transaction; }
    }

    public static final class RegistrationSucceededEvent implements HeroEvent {
        private final long timestamp = System.currentTimeMillis();
        private final ActionTransaction transaction;

        public RegistrationSucceededEvent(ActionTransaction transaction) {
            this.transaction = transaction;
        }

        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
        public ActionTransaction getTransaction() { return transaction; }
    }

    public static final class RegistrationFailedEvent implements HeroEvent {
        private final long timestamp = System.currentTimeMillis();
        private final ActionTransaction transaction;
        private final String reason;

        /**
         * Both arguments are stored as given, without null checks.
         */
        public RegistrationFailedEvent(ActionTransaction transaction, String reason) {
            this.transaction = transaction;
            this.reason = reason;
        }

        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
        public ActionTransaction getTransaction() { return transaction; }
        public String getReason() { return reason; }
    }

    /**
     * Carries the same data as the created event; only the type tells a handler that the
     * transaction was cancelled.
     */
    public static final class RegistrationCancelledEvent implements HeroEvent {
        private final long timestamp = System.currentTimeMillis();
        private final ActionTransaction transaction;

        public RegistrationCancelledEvent(ActionTransaction transaction) {
            this.transaction = transaction;
        }

        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
        public ActionTransaction getTransaction() { return transaction; }
    }
}
