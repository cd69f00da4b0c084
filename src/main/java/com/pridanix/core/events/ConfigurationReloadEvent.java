/*
 * A non-cancelable POST-phase event whose only data is the time it was constructed, marking a
 * configuration reload.
 */
package com.pridanix.core.events;

import com.pridanix.api.events.HeroEvent;

public class ConfigurationReloadEvent implements HeroEvent {
    private final long timestamp;

    public ConfigurationReloadEvent() {
        this.timestamp = System.currentTimeMillis();
    }

    @Override public long getTimestamp() { return timestamp; }
    @Override public boolean isCancelable() { return false; }
    @Override public EventPhase getPhase() { return EventPhase.POST; }
}
