/*
 * Profilers started and stopped by name, with collected data reported as a Long per name.
 */
package com.pridanix.api.metrics;

import java.util.Map;

public interface ProfilingService {
    void startProfiler(String name);
    void stopProfiler(String name);
    Map<String, Long> getProfileData();
    void reset();
}
