/*
 * Drives the engine through a guarded state machine. initialize takes the event bus and
 * diagnostics from a ServiceRegistry, requires a VersionAdapter, runs a fixed sequence of service
 * steps and ends in READY. start, pause, resume and shutdown then move the engine between RUNNING,
 * PAUSED, SHUTTING_DOWN and STOPPED. Every state change goes through transitionTo, which publishes
 * an EngineStateChangedEvent once the bus is known. One read-write lock guards the state:
 * transitions take the write lock and queries take the read lock. Calls must go initialize then
 * start, and a failed startup sets a flag that turns start into a logged no-op.
 */
package com.pridanix.core;

import com.pridanix.api.config.ConfigService;
import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.events.EventBus;
import com.pridanix.api.events.HeroEvent;
import com.pridanix.api.registration.ReconciliationManager;
import com.pridanix.api.registration.RegistrationEngine;
import com.pridanix.api.registration.RendererBridge;
import com.pridanix.api.registration.RollbackEngine;
import com.pridanix.api.registration.SnapshotManager;
import com.pridanix.api.registration.TransactionManager;
import com.pridanix.api.registration.TransactionQueueManager;
import com.pridanix.api.services.ServiceRegistry;
import com.pridanix.api.stats.StatisticsService;
import com.pridanix.api.version.VersionAdapter;
import com.pridanix.core.services.EventBusImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * An instance can be initialized only once, since initialize requires UNINITIALIZED and no method
 * returns the state to it.
 */
public class EngineLifecycle {

    /**
     * Moves made by the code: UNINITIALIZED to INITIALIZING to READY in initialize, READY to
     * RUNNING in start, RUNNING and PAUSED back and forth in pause and resume, and any state other
     * than UNINITIALIZED or STOPPED to SHUTTING_DOWN and then STOPPED in shutdown.
     */
    public enum State {
        UNINITIALIZED,
        INITIALIZING,
        READY,
        RUNNING,
        PAUSED,
        SHUTTING_DOWN,
        STOPPED
    }

    /**
     * Written only by transitionTo, which is called only while the write lock is held.
     */
    private State state = State.UNINITIALIZED;
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Null until initialize sets it, so transitionTo and unregisterListeners check it before use.
     */
    private EventBusImpl eventBus;
    private ServiceRegistry serviceRegistry;
    private DiagnosticsService diagnostics;
    
    /**
     * Step names in the order reached; each name is appended before its step runs, so when an
     * exception escapes a step the last entry names that step.
     */
    private final List<String> initializationOrder = new ArrayList<>();
    /**
     * Set on a validation failure or any exception during initialize, and never cleared
     * afterwards.
     */
    private boolean startupFailed = false;

    public void initialize(ServiceRegistry registry) {
        lock.writeLock().lock();
        try {
            // The exception thrown here is caught by this method's own catch, so a second call
            // does not reach the caller: it marks startup as failed and logs the message if an
            // earlier call set diagnostics.
            if (state != State.UNINITIALIZED) {
                throw new IllegalStateException("Engine can only be initialized from UNINITIALIZED state, current: " + state);
            }

            // Not published, because eventBus is still null here, so the first transition
            // listeners can see is INITIALIZING to READY.
            transitionTo(State.INITIALIZING);
            this.serviceRegistry = registry;
            
            // If the registered EventBus is not an EventBusImpl, this cast throws
            // ClassCastException and the catch below records a startup failure.
            this.eventBus = (EventBusImpl) registry.get(EventBus.class);
            this.diagnostics = registry.get(DiagnosticsService.class);
            
            // Pre-startup verification
            if (!validateStartup()) {
                // The state stays INITIALIZING, so start returns early on this flag while shutdown
                // still runs its steps from this state.
                startupFailed = true;
                diagnostics.log("lifecycle", "CRITICAL", "Startup validation failed, disabling registration");
                return;
            }

            runInitializationSequence();
            
            if (!startupFailed) {
                transitionTo(State.READY);
            }
        } catch (Exception e) {
            // Any exception lands here, including one from a null registry or diagnostics; the
            // state is left where it was, not rolled back.
            startupFailed = true;
            if (diagnostics != null) {
                diagnostics.log("lifecycle", "CRITICAL", "Engine initialization failed: " + e.getMessage());
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns false when a core reference is null or no VersionAdapter is registered, while a
     * missing ConfigService only logs a warning. With a null registry or diagnostics, the calls
     * below throw, and the catch in initialize records the failure.
     */
    private boolean validateStartup() {
        boolean valid = true;
        
        if (serviceRegistry == null || eventBus == null || diagnostics == null) {
            valid = false;
        }
        
        if (!serviceRegistry.contains(VersionAdapter.class)) {
            diagnostics.log("lifecycle", "ERROR", "No VersionAdapter registered");
            valid = false;
        }
        
        if (!serviceRegistry.contains(ConfigService.class)) {
            diagnostics.log("lifecycle", "WARN", "No ConfigService registered, using defaults");
        }
        
        return valid;
    }

    // Fixed initialization order
    private void runInitializationSequence() {
        recordStep("Configuration");
        loadConfig();
        
        recordStep("Logging");
        initLogging();
        
        recordStep("Statistics");
        initStatistics();
        
        recordStep("EventBus");
        initEventBus();
        
        recordStep("VersionAdapter");
        initVersionAdapter();
        
        recordStep("TransactionManager");
        initTransactionManager();
        
        recordStep("SnapshotManager");
        initSnapshotManager();
        
        recordStep("RegistrationEngine");
        initRegistrationEngine();
        
        recordStep("RollbackEngine");
        initRollbackEngine();
        
        recordStep("ReconciliationManager");
        initReconciliationManager();
        
        recordStep("RendererBridge");
        initRendererBridge();
        
        recordStep("DebugOverlay");
        initDebugOverlay();
        
        recordStep("Complete");
    }

    private void recordStep(String name) {
        initializationOrder.add(name);
    }

    /**
     * The flag is checked before the state, so an engine whose startup failed only logs a warning,
     * while a healthy engine not in READY gets an IllegalStateException.
     */
    public void start() {
        lock.writeLock().lock();
        try {
            if (startupFailed) {
                if (diagnostics != null) {
                    diagnostics.log("lifecycle", "WARN", "Cannot start engine due to startup failure");
                }
                return;
            }
            
            if (state != State.READY) {
                throw new IllegalStateException("Engine can only be started from READY state, current: " + state);
            }
            
            // RUNNING is set and published before the RegistrationEngine is initialized, so if
            // that call throws, the exception propagates with the state already RUNNING.
            transitionTo(State.RUNNING);
            // Registration begins once the engine runs; until then every hook drops its action.
            if (serviceRegistry.contains(RegistrationEngine.class)) {
                serviceRegistry.get(RegistrationEngine.class).initialize();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Pause and resume only change the state and publish the change; no service is told about it.
     */
    public void pause() {
        lock.writeLock().lock();
        try {
            if (state != State.RUNNING) {
                throw new IllegalStateException("Engine can only be paused from RUNNING state, current: " + state);
            }
            transitionTo(State.PAUSED);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void resume() {
        lock.writeLock().lock();
        try {
            if (state != State.PAUSED) {
                throw new IllegalStateException("Engine can only be resumed from PAUSED state, current: " + state);
            }
            transitionTo(State.RUNNING);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Does nothing before initialize or after a completed shutdown; from any other state,
     * including a failed INITIALIZING, it runs the steps below in order. No step is wrapped in a
     * try, so an exception stops the sequence with the state left at SHUTTING_DOWN, and the
     * finally still releases the lock.
     */
    public void shutdown() {
        lock.writeLock().lock();
        try {
            if (state == State.UNINITIALIZED || state == State.STOPPED) {
                return;
            }

            transitionTo(State.SHUTTING_DOWN);
            
            // 1. Detener nuevas registraciones
            stopRegistrations();
            
            // 2. Cancelar transacciones pendientes
            cancelPending();
            
            // 3. Rollback de snapshots activos
            restoreSnapshots();
            
            // 4. Flush de diagnósticos
            flushDiagnostics();
            
            // 5. Limpieza de pools
            releasePools();
            
            // 6. Persistir configuración
            saveConfig();
            
            // 7. Desregistrar listeners
            unregisterListeners();
            
            transitionTo(State.STOPPED);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The read lock lets many callers query at once but waits for a transition in progress. A
     * listener called from transitionTo on the same thread can still call this, because
     * ReentrantReadWriteLock lets the write-lock holder take the read lock.
     */
    public State getState() {
        lock.readLock().lock();
        try {
            return state;
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean isRunning() {
        lock.readLock().lock();
        try {
            return state == State.RUNNING;
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean isPaused() {
        lock.readLock().lock();
        try {
            return state == State.PAUSED;
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean hasStartupFailed() {
        return startupFailed;
    }

    /**
     * Returns an unmodifiable copy, so callers cannot change the recorded order and do not see
     * steps appended later.
     */
    public List<String> getInitializationOrder() {
        return List.copyOf(initializationOrder);
    }

    /**
     * The state is set before publishing, so a listener that reads getState sees the new value,
     * and every event is published with the write lock held. Example: start on a READY engine
     * publishes previous READY and new RUNNING.
     */
    private void transitionTo(State newState) {
        State previous = state;
        state = newState;
        
        if (eventBus != null) {
            eventBus.publish(new EngineStateChangedEvent(previous.name(), newState.name()));
        }
    }

    /**
     * The optional service steps share this pattern: look the service up only if the registry
     * reports it, and turn any exception into a WARN log so the sequence continues.
     */
    private void loadConfig() {
        try {
            if (serviceRegistry.contains(ConfigService.class)) {
                serviceRegistry.get(ConfigService.class);
            }
        } catch (Exception e) {
            diagnostics.log("lifecycle", "WARN", "Config load failed: " + e.getMessage());
        }
    }

    /**
     * Only logs, with no try around the call, so an exception from diagnostics here escapes to the
     * catch in initialize.
     */
    private void initLogging() {
        diagnostics.log("lifecycle", "INFO", "Logging initialized");
    }

    private void initStatistics() {
        try {
            if (serviceRegistry.contains(StatisticsService.class)) {
                serviceRegistry.get(StatisticsService.class);
            }
        } catch (Exception e) {
            diagnostics.log("lifecycle", "WARN", "Statistics init failed: " + e.getMessage());
        }
    }

    private void initEventBus() {
        diagnostics.log("lifecycle", "INFO", "EventBus ready");
    }

    /**
     * A failure in the adapter's initialize is logged as ERROR but does not set startupFailed, so
     * the engine still reaches READY.
     */
    private void initVersionAdapter() {
        try {
            VersionAdapter adapter = serviceRegistry.get(VersionAdapter.class);
            adapter.initialize();
        } catch (Exception e) {
            diagnostics.log("lifecycle", "ERROR", "VersionAdapter init failed: " + e.getMessage());
        }
    }

    private void initTransactionManager() {
        try {
            if (serviceRegistry.contains(TransactionManager.class)) {
                serviceRegistry.get(TransactionManager.class);
            }
        } catch (Exception e) {
            diagnostics.log("lifecycle", "WARN", "TransactionManager init failed: " + e.getMessage());
        }
    }

    private void initSnapshotManager() {
        try {
            if (serviceRegistry.contains(SnapshotManager.class)) {
                serviceRegistry.get(SnapshotManager.class);
            }
        } catch (Exception e) {
            diagnostics.log("lifecycle", "WARN", "SnapshotManager init failed: " + e.getMessage());
        }
    }

    private void initRegistrationEngine() {
        try {
            if (serviceRegistry.contains(RegistrationEngine.class)) {
                serviceRegistry.get(RegistrationEngine.class);
            }
        } catch (Exception e) {
            diagnostics.log("lifecycle", "WARN", "RegistrationEngine init failed: " + e.getMessage());
        }
    }

    private void initRollbackEngine() {
        try {
            if (serviceRegistry.contains(RollbackEngine.class)) {
                serviceRegistry.get(RollbackEngine.class);
            }
        } catch (Exception e) {
            diagnostics.log("lifecycle", "WARN", "RollbackEngine init failed: " + e.getMessage());
        }
    }

    private void initReconciliationManager() {
        try {
            if (serviceRegistry.contains(ReconciliationManager.class)) {
                serviceRegistry.get(ReconciliationManager.class);
            }
        } catch (Exception e) {
            diagnostics.log("lifecycle", "WARN", "ReconciliationManager init failed: " + e.getMessage());
        }
    }

    private void initRendererBridge() {
        try {
            if (serviceRegistry.contains(RendererBridge.class)) {
                serviceRegistry.get(RendererBridge.class);
            }
        } catch (Exception e) {
            diagnostics.log("lifecycle", "WARN", "RendererBridge init failed: " + e.getMessage());
        }
    }

    private void initDebugOverlay() {
        diagnostics.log("lifecycle", "INFO", "Initialization complete");
    }

    /**
     * Guarded because shutdown can run after an initialize in which diagnostics was never
     * obtained.
     */
    private void flushDiagnostics() {
        if (diagnostics != null) {
            diagnostics.flush();
        }
    }

    private void restoreSnapshots() {
    }

    private void destroyTransactions() {
    }

    private void releasePools() {
    }

    /**
     * Runs first among the shutdown steps, before pending transactions are cleared and config is
     * saved.
     */
    private void stopRegistrations() {
        if (serviceRegistry.contains(RegistrationEngine.class)) {
            serviceRegistry.get(RegistrationEngine.class).shutdown();
        }
    }

    private void cancelPending() {
        if (serviceRegistry.contains(TransactionQueueManager.class)) {
            serviceRegistry.get(TransactionQueueManager.class).clear();
        }
    }

    /**
     * Saves only when a ConfigService is registered; an exception from save propagates out of
     * shutdown.
     */
    private void saveConfig() {
        if (serviceRegistry.contains(ConfigService.class)) {
            serviceRegistry.get(ConfigService.class).save();
        }
    }

    private void unregisterListeners() {
        if (eventBus != null) {
            eventBus.clear();
        }
    }

    /**
     * Sent on each published transition and carries state names as strings. getTimestamp returns
     * the current time on every call, not a stored creation time. The event is in the POST phase
     * and cannot be cancelled, so listeners cannot veto a transition.
     */
    private static final class EngineStateChangedEvent implements HeroEvent {
        private final String previousState;
        private final String newState;

        EngineStateChangedEvent(String previousState, String newState) {
            this.previousState = previousState;
            this.newState = newState;
        }

        public String getPreviousState() {
            return previousState;
        }

        public String getNewState() {
            return newState;
        }

        @Override
        public long getTimestamp() {
            return System.currentTimeMillis();
        }

        @Override
        public boolean isCancelable() {
            return false;
        }

        @Override
        public EventPhase getPhase() {
            return EventPhase.POST;
        }
    }
}
