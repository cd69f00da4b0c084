/*
 * Callback pair a registered listener receives on initialization and on shutdown.
 */
package com.pridanix.api.lifecycle;

public interface LifecycleListener {
    void onInitialize();
    void onShutdown();
}
