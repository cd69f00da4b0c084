/*
 * Base class for engine modules. The final initialize, start and stop methods enforce the order
 * CREATED, INITIALIZED, STARTED, STOPPED and call the onInitialize, onStart and onStop hooks,
 * which do nothing by default. The state advances only after a hook returns, so a hook that throws
 * leaves the module in its previous state. A stopped module cannot start again, because start
 * requires INITIALIZED.
 */
package com.pridanix.core;

import com.pridanix.api.services.ServiceRegistry;

public abstract class EngineModule {
    
    public enum ModuleState {
        CREATED,
        INITIALIZED,
        STARTED,
        STOPPED
    }

    private final String name;
    private ModuleState state = ModuleState.CREATED;
    private boolean diagnosticsEnabled = false;

    public EngineModule(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public final void initialize(ServiceRegistry registry) {
        if (state != ModuleState.CREATED) {
            throw new IllegalStateException(
                "Module " + name + " can only be initialized from CREATED state, current: " + state
            );
        }
        onInitialize(registry);
        state = ModuleState.INITIALIZED;
    }

    public final void start() {
        if (state != ModuleState.INITIALIZED) {
            throw new IllegalStateException(
                "Module " + name + " can only be started from INITIALIZED state, current: " + state
            );
        }
        onStart();
        state = ModuleState.STARTED;
    }

    /**
     * Unlike initialize and start, a call from the wrong state is ignored rather than thrown, so
     * an early or repeated stop does nothing.
     */
    public final void stop() {
        if (state != ModuleState.STARTED) {
            return;
        }
        onStop();
        state = ModuleState.STOPPED;
    }

    public ModuleState getState() {
        return state;
    }

    public boolean isDiagnosticsEnabled() {
        return diagnosticsEnabled;
    }

    public void setDiagnosticsEnabled(boolean enabled) {
        this.diagnosticsEnabled = enabled;
    }

    protected void onInitialize(ServiceRegistry registry) {
    }

    protected void onStart() {
    }

    protected void onStop() {
    }
}
