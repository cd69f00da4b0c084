/*
 * Holds service instances keyed by their type; the registry can be frozen, cleared or listed
 * whole.
 */
package com.pridanix.api.services;

import java.util.Map;

public interface ServiceRegistry
{
    <T> void register(Class<T> type, T instance);
    <T> T get(Class<T> type);
    <T> boolean contains(Class<T> type);
    void freeze();
    boolean isFrozen();
    void clear();
    Map<Class<?>, Object> getAllServices();
}
