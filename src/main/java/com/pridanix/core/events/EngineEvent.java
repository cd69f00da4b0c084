/*
 * Groups the engine's lifecycle event types as nested classes under a holder that cannot be
 * instantiated. Every nested type implements HeroEvent the same way: it stamps
 * System.currentTimeMillis() when constructed, is never cancelable and reports the POST phase. The
 * starting, started, stopping and stopped events carry nothing beyond that time, while a state
 * change carries the two state names as strings, a disconnect its reason and a world unload its
 * world id.
 */
package com.pridanix.core.events;

import com.pridanix.api.events.HeroEvent;

public final class EngineEvent {

    /**
     * Private so the class serves only as a namespace for the nested events.
     */
    private EngineEvent() {}

    public static final class EngineStartingEvent implements HeroEvent {
        /**
         * A field initializer runs at construction, so the timestamp is when the event object was
         * created rather than when it is dispatched.
         */
        private final long timestamp = System.currentTimeMillis();
        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
    }

    public static final class EngineStartedEvent implements HeroEvent {
        private final long timestamp = System.currentTimeMillis();
        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
    }

    public static final class EngineStoppingEvent implements HeroEvent {
        private final long timestamp = System.currentTimeMillis();
        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
    }

    public static final class EngineStoppedEvent implements HeroEvent {
        private final long timestamp = System.currentTimeMillis();
        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
    }

    /**
     * The states are plain strings, so nothing here ties them to EngineLifecycle.State values.
     */
    public static final class EngineStateChanged implements HeroEvent {
        private final long timestamp = System.currentTimeMillis();
        private final String fromState;
        private final String toState;
        public EngineStateChanged(String fromState, String toState) {
            this.fromState = fromState;
            this.toState = toState;
        }
        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
        public String getFromState() { return fromState; }
        public String getToState() { return toState; }
    }

    public static final class Disconnect implements HeroEvent {
        private final long timestamp = System.currentTimeMillis();
        private final String reason;
        /**
         * The reason is stored as given, null included.
         */
        public Disconnect(String reason) { this.reason = reason; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
        public String getReason() { return reason; }
    }

    public static final class WorldUnload implements HeroEvent {
        private final long timestamp = System.currentTimeMillis();
        private final String worldId;
        /**
         * The world id is stored as a plain string without any check.
         */
        public WorldUnload(String worldId) { this.worldId = worldId; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
        public String getWorldId() { return worldId; }
    }
}
