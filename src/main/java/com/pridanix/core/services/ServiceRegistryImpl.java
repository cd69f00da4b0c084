/*
 * Maps each Class key to exactly one implementation object. register rejects null arguments and
 * refuses new entries once frozen, and get throws instead of returning null for an unknown key.
 * clear empties the map and lifts the freeze, so the registry can be filled again.
 */
package com.pridanix.core.services;

import com.pridanix.api.services.ServiceRegistry;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementation of {@link ServiceRegistry}.
 *
 * <p>Stores services in a thread-safe ConcurrentHashMap.
 * Throws IllegalArgumentException for missing services.
 * {@link #freeze()} prevents new registrations.
 */
public class ServiceRegistryImpl implements ServiceRegistry {

    /**
     * Lookup uses the exact Class object given at registration, so asking for a supertype or
     * interface finds nothing unless that key was registered.
     */
    private final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<>();
    /**
     * volatile so a freeze on one thread is seen by register on others.
     */
    private volatile boolean frozen = false;

    @Override
    public <T> void register(Class<T> serviceClass, T implementation) {
        if (serviceClass == null) {
            throw new IllegalArgumentException("serviceClass must not be null");
        }
        if (implementation == null) {
            throw new IllegalArgumentException("implementation must not be null");
        }
        // Null checks come first, so null arguments report IllegalArgumentException even when the
        // registry is frozen.
        if (frozen) {
            throw new IllegalStateException("ServiceRegistry is frozen, cannot register new services");
        }
        // A second registration under the same class replaces the first one without error.
        services.put(serviceClass, implementation);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> serviceClass) {
        if (serviceClass == null) {
            throw new IllegalArgumentException("serviceClass must not be null");
        }
        Object service = services.get(serviceClass);
        // ConcurrentHashMap cannot store null values, so null here always means no entry.
        if (service == null) {
            throw new IllegalArgumentException(
                    "No service registered for " + serviceClass.getName());
        }
        // The cast holds because register's signature ties each implementation to its own class
        // key.
        return (T) service;
    }

    @Override
    public <T> boolean contains(Class<T> serviceClass) {
        if (serviceClass == null) {
            throw new IllegalArgumentException("serviceClass must not be null");
        }
        return services.containsKey(serviceClass);
    }

    @Override
    public void clear() {
        services.clear();
        // Unfreezing here is what allows a full re-registration after clear.
        frozen = false;
    }

    @Override
    public void freeze() {
        frozen = true;
    }

    @Override
    public boolean isFrozen() {
        return frozen;
    }

    @Override
    public Map<Class<?>, Object> getAllServices() {
        // A read-only live view, so later registrations show up through it.
        return Collections.unmodifiableMap(services);
    }
}
