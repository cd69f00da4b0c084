/*
 * Three non-cancelable POST-phase events that track a snapshot by UUID: created, restored and
 * released. Only the creation event carries a type string, and each one records the time it was
 * constructed.
 */
package com.pridanix.core.events;

import com.pridanix.api.events.HeroEvent;

import java.util.UUID;

public final class SnapshotEvent {

    /**
     * No instances; the class only groups the nested events.
     */
    private SnapshotEvent() {}

    public static final class SnapshotCreatedEvent implements HeroEvent {
        private final long timestamp = System.currentTimeMillis();
        private final UUID snapshotId;
        private final String type;

        /**
         * The type is a free-form string stored as given.
         */
        public SnapshotCreatedEvent(UUID snapshotId, String type) {
            this.snapshotId = snapshotId;
            this.type = type;
        }

        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
        public UUID getSnapshotId() { return snapshotId; }
        public String getType() { return type; }
    }

    public static final class SnapshotRestoredEvent implements HeroEvent {
        private final long timestamp = System.currentTimeMillis();
        private final UUID snapshotId;

        /**
         * Carries only the snapshot id; the type is available only from the creation event with
         * the same id.
         */
        public SnapshotRestoredEvent(UUID snapshotId) {
            this.snapshotId = snapshotId;
        }

        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
        public UUID getSnapshotId() { return snapshotId; }
    }

    public static final class SnapshotReleasedEvent implements HeroEvent {
        private final long timestamp = System.currentTimeMillis();
        private final UUID snapshotId;

        /**
         * Like the restore event, it holds just the id, so a handler matches it to earlier events
         * by UUID.
         */
        public SnapshotReleasedEvent(UUID snapshotId) {
            this.snapshotId = snapshotId;
        }

        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
        public UUID getSnapshotId() { return snapshotId; }
    }
}
