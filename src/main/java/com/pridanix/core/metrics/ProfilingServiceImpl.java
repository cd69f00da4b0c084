/*
 * Times named sections with System.nanoTime and adds each completed run to a running total for
 * that name.
 */
package com.pridanix.core.metrics;

import com.pridanix.api.metrics.ProfilingService;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProfilingServiceImpl implements ProfilingService {

    private final ConcurrentHashMap<String, Long> activeProfilers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> profileData = new ConcurrentHashMap<>();

    @Override
    public void startProfiler(String name) {
        // Starting a name that is already running overwrites its start time, so the earlier start
        // is lost.
        activeProfilers.put(name, System.nanoTime());
    }

    @Override
    public void stopProfiler(String name) {
        Long start = activeProfilers.remove(name);
        if (start != null) {
            long elapsed = System.nanoTime() - start;
            // Runs add up: runs of 5 ms and then 7 ms store 12,000,000 ns; a stop with no matching
            // start records nothing.
            profileData.merge(name, elapsed, Long::sum);
        }
    }

    @Override
    public Map<String, Long> getProfileData() {
        return Collections.unmodifiableMap(profileData);
    }

    @Override
    public void reset() {
        activeProfilers.clear();
        profileData.clear();
    }
}
