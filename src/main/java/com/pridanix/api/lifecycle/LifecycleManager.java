/*
 * Keeps the registered LifecycleListener instances, lists them and reports the current
 * LifecyclePhase.
 */
package com.pridanix.api.lifecycle;

import java.util.List;

public interface LifecycleManager {
    void register(LifecycleListener listener);
    void unregister(LifecycleListener listener);
    LifecyclePhase getPhase();
    List<LifecycleListener> getListeners();
}
