/*
 * Records which subsystem reached which LifecyclePhase, and when.
 */
package com.pridanix.api.lifecycle;

public record LifecycleContext(String subsystem, LifecyclePhase phase, long timestamp) {}
