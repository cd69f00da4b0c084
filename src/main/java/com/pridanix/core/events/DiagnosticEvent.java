/*
 * Immutable event describing one diagnostic message: its subsystem, Severity, text and string
 * key/value context, stamped with the time it was constructed. It is never cancelable and always
 * reports the POST phase.
 */
package com.pridanix.core.events;

import com.pridanix.api.events.HeroEvent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DiagnosticEvent implements HeroEvent {

    public enum Severity { INFO, WARNING, ERROR, CRITICAL }

    private final long timestamp;
    private final String subsystem;
    private final Severity severity;
    private final String message;
    private final Map<String, String> context;

    public DiagnosticEvent(String subsystem, Severity severity, String message, Map<String, String> context) {
        this.timestamp = System.currentTimeMillis();
        this.subsystem = subsystem;
        this.severity = severity;
        this.message = message;
        // The context is copied into a LinkedHashMap, keeping the caller's insertion order, and
        // wrapped read-only, so later changes to the passed map do not show; null becomes an empty
        // map.
        this.context = context != null ? Collections.unmodifiableMap(new LinkedHashMap<>(context)) : Map.of();
    }

    @Override public long getTimestamp() { return timestamp; }
    @Override public boolean isCancelable() { return false; }
    @Override public EventPhase getPhase() { return EventPhase.POST; }

    public String getSubsystem() { return subsystem; }
    public Severity getSeverity() { return severity; }
    public String getMessage() { return message; }
    public Map<String, String> getContext() { return context; }
}
