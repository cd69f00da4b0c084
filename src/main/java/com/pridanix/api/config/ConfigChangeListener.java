/*
 * Callback for one config key, receiving that key's old and new value.
 */
package com.pridanix.api.config;

@FunctionalInterface
public interface ConfigChangeListener {
    void onChanged(String key, Object oldValue, Object newValue);
}
