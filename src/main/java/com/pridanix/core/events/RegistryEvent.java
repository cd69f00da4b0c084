/*
 * Two non-cancelable POST-phase events for a registry entry being added or removed. Each
 * identifies the change by a transaction UUID and a domain string and records the time it was
 * constructed.
 */
package com.pridanix.core.events;

import com.pridanix.api.events.HeroEvent;

import java.util.UUID;

public final class RegistryEvent {

    private RegistryEvent() {}

    public static final class RegistryEntryAdded implements HeroEvent {
        private final long timestamp = System.currentTimeMillis();
        private final UUID transactionId;
        private final String domain;

        /**
         * The entry is described only by transaction id and domain; nothing else about it is
         * carried.
         */
        public RegistryEntryAdded(UUID transactionId, String domain) {
            this.transactionId = transactionId;
            this.domain = domain;
        }

        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
        public UUID getTransactionId() { return transactionId; }
        public String getDomain() { return domain; }
    }

    public static final class RegistryEntryRemoved implements HeroEvent {
        private final long timestamp = System.currentTimeMillis();
        private final UUID transactionId;
        private final String domain;

        /**
         * Mirrors RegistryEntryAdded field for field, so the class alone distinguishes a removal
         * from an addition.
         */
        public RegistryEntryRemoved(UUID transactionId, String domain) {
            this.transactionId = transactionId;
            this.domain = domain;
        }

        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
        public UUID getTransactionId() { return transactionId; }
        public String getDomain() { return domain; }
    }
}
