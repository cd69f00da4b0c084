/*
 * Builds and wires the core services into one registry, freezes it, hands it to the public API,
 * and then initializes the engine lifecycle, all inside a lazily created singleton. Services are
 * built in dependency order, and the version adapter is added before the freeze, so the registry
 * is complete before the API or the lifecycle sees it. Event-bus subscriptions feed the statistics
 * and performance counters as transactions are dispatched, confirmed, rolled back or expired.
 * startEngine runs the lifecycle only after a successful initialization, and both shutdown and
 * crashRecovery tear down the lifecycle and the background executor.
 */
package com.pridanix.core;

import com.pridanix.api.PridaNixAPI;
import com.pridanix.api.config.ConfigService;
import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.diagnostics.LogLevel;
import com.pridanix.api.events.EventBus;
import com.pridanix.api.events.HeroEvent;
import com.pridanix.api.monitor.PerformanceMonitor;
import com.pridanix.api.network.NetworkAdapter;
import com.pridanix.api.registration.ActionManager;
import com.pridanix.api.registration.ReconciliationManager;
import com.pridanix.api.registration.RegistrationEngine;
import com.pridanix.api.registration.RegistrationRuleRegistry;
import com.pridanix.api.registration.RendererBridge;
import com.pridanix.api.registration.RollbackEngine;
import com.pridanix.api.registration.SnapshotManager;
import com.pridanix.api.registration.StateRegistry;
import com.pridanix.api.registration.TimeoutManager;
import com.pridanix.api.registration.TransactionManager;
import com.pridanix.api.registration.TransactionQueueManager;
import com.pridanix.api.registration.TransactionState;
import com.pridanix.api.services.ServiceRegistry;
import com.pridanix.api.stats.StatisticsService;
import com.pridanix.api.version.VersionAdapter;
import com.pridanix.core.concurrent.BackgroundExecutor;
import com.pridanix.core.config.ConfigConstants;
import com.pridanix.core.monitor.PerformanceMonitorImpl;
import com.pridanix.core.network.NetworkAdapterImpl;
import com.pridanix.core.reconciliation.ReconciliationManagerImpl;
import com.pridanix.core.reconciliation.StateRegistryImpl;
import com.pridanix.core.registration.ActionDispatcherImpl;
import com.pridanix.core.registration.ActionManagerImpl;
import com.pridanix.core.registration.RegistrationEngineImpl;
import com.pridanix.core.registration.RegistrationRuleRegistryImpl;
import com.pridanix.core.renderer.AnimationManager;
import com.pridanix.core.renderer.RendererBridgeImpl;
import com.pridanix.core.rollback.RollbackEngineImpl;
import com.pridanix.core.services.ConfigServiceImpl;
import com.pridanix.core.services.DiagnosticsServiceImpl;
import com.pridanix.core.services.EventBusImpl;
import com.pridanix.core.services.ServiceRegistryImpl;
import com.pridanix.core.snapshot.SnapshotManagerImpl;
import com.pridanix.core.stats.StatisticsServiceImpl;
import com.pridanix.core.transaction.TimeoutManagerImpl;
import com.pridanix.core.transaction.TransactionManagerImpl;
import com.pridanix.core.transaction.TransactionQueueManagerImpl;
import com.pridanix.debug.DeveloperCommandRegistry;
import com.pridanix.version.VersionManager;

import java.nio.file.Paths;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

public class Bootstrap
{
    /**
     * Volatile, so the double-checked lock in getInstance publishes a fully constructed object to
     * other threads.
     */
    private static volatile Bootstrap instance;
    private final ServiceRegistry serviceRegistry;
    private final EngineLifecycle engineLifecycle;
    /**
     * Not final, because it is assigned inside registerCoreServices rather than directly in the
     * constructor body; it needs the diagnostics service built there.
     */
    private BackgroundExecutor backgroundExecutor;
    /**
     * True only when lifecycle initialization reported no startup failure; startEngine checks it.
     */
    private boolean engineReady;

    private Bootstrap()
    {
        this.serviceRegistry = new ServiceRegistryImpl();
        registerCoreServices();
        registerVersionSpecificServices();
        ((ServiceRegistryImpl) this.serviceRegistry).freeze();
        PridaNixAPI.initialize(this.serviceRegistry);
        this.engineLifecycle = new EngineLifecycle();
        this.engineLifecycle.initialize(this.serviceRegistry);
        // On a startup failure, engineReady stays false, no order check runs and EngineReadyEvent
        // is never published, so a later startEngine only logs a warning.
        if (!this.engineLifecycle.hasStartupFailed())
        {
            this.engineReady = true;
            // The order check only logs and never changes readiness; it runs before the ready
            // event, so its log lines come first.
            verifyIntegrationOrder();
            publishEngineReady();
        }
    }

    /**
     * Each constructor here receives instances created earlier in this method, so moving a line
     * above a variable it uses breaks compilation, and wiring must follow this order.
     */
    private void registerCoreServices()
    {
        EventBus eventBus = new EventBusImpl();
        this.serviceRegistry.register(EventBus.class, eventBus);
        // The diagnostics service is given the relative path logs/pridanix.log, which resolves
        // against the working directory.
        DiagnosticsService diagnostics = new DiagnosticsServiceImpl(Paths.get("logs", "pridanix.log"));
        this.serviceRegistry.register(DiagnosticsService.class, diagnostics);
        // The executor is created right after diagnostics because it takes that service.
        this.backgroundExecutor = new BackgroundExecutor(diagnostics);
        ConfigService config = new ConfigServiceImpl(eventBus);
        this.serviceRegistry.register(ConfigService.class, config);
        ((DiagnosticsServiceImpl) diagnostics).setLogLevel(LogLevel.valueOf(config.get(ConfigConstants.LOG_LEVEL)));
        StatisticsServiceImpl statistics = new StatisticsServiceImpl();
        this.serviceRegistry.register(StatisticsService.class, statistics);
        PerformanceMonitorImpl monitor = new PerformanceMonitorImpl();
        this.serviceRegistry.register(PerformanceMonitor.class, monitor);
        SnapshotManager snapshots = new SnapshotManagerImpl();
        this.serviceRegistry.register(SnapshotManager.class, snapshots);
        // The transaction and action managers need each other: the action manager is built with
        // the transaction manager, and then it is set back on that manager.
        TransactionManager transactions = new TransactionManagerImpl(eventBus);
        ActionManager actions = new ActionManagerImpl(transactions);
        transactions.setActionManager(actions);
        this.serviceRegistry.register(TransactionManager.class, transactions);
        this.serviceRegistry.register(ActionManager.class, actions);
        TransactionQueueManager queue = new TransactionQueueManagerImpl();
        this.serviceRegistry.register(TransactionQueueManager.class, queue);
        // The state registry never uses its rollback engine and renderer, while both of those need
        // the registry, so it is built first without them.
        StateRegistry states = new StateRegistryImpl(snapshots, null, eventBus);
        this.serviceRegistry.register(StateRegistry.class, states);
        RendererBridge renderer = new RendererBridgeImpl(states, new AnimationManager());
        this.serviceRegistry.register(RendererBridge.class, renderer);
        // The rollback engine takes the renderer, so it must come after it; the performance
        // monitor is attached by a setter rather than through the constructor.
        RollbackEngineImpl rollback = new RollbackEngineImpl(snapshots, states, eventBus, diagnostics, renderer);
        rollback.setPerformanceMonitor(monitor);
        this.serviceRegistry.register(RollbackEngine.class, rollback);
        // The timeout manager depends on rollback and transactions, and the registration engine in
        // turn depends on the timeout manager.
        TimeoutManager timeouts = new TimeoutManagerImpl(rollback, transactions, eventBus, diagnostics);
        this.serviceRegistry.register(TimeoutManager.class, timeouts);
        RegistrationEngine engine = new RegistrationEngineImpl(transactions, queue, states, eventBus, timeouts, snapshots);
        this.serviceRegistry.register(RegistrationEngine.class, engine);
        ReconciliationManagerImpl reconciliation = new ReconciliationManagerImpl(transactions, rollback, states, renderer, eventBus, diagnostics);
        // As with rollback, the monitor is attached after construction and before registration.
        reconciliation.setPerformanceMonitor(monitor);
        this.serviceRegistry.register(ReconciliationManager.class, reconciliation);
        // Every dispatched transaction becomes pending for the server updates that settle it.
        eventBus.subscribe(ActionDispatcherImpl.ActionDispatchedEvent.class,
            event -> reconciliation.indexPending(((ActionDispatcherImpl.ActionDispatchedEvent) event).getTransaction()), EventBus.NORMAL);
        // The network adapter receives both the registration engine and the reconciliation
        // manager, so it has to follow them.
        this.serviceRegistry.register(NetworkAdapter.class, new NetworkAdapterImpl(engine, reconciliation));
        this.serviceRegistry.register(RegistrationRuleRegistry.class, new RegistrationRuleRegistryImpl());
        this.serviceRegistry.register(DeveloperCommandRegistry.class, new DeveloperCommandRegistry());
        // feedFigures takes the concrete statistics and monitor types, which is why those two
        // locals are declared with their implementation classes.
        feedFigures(eventBus, statistics, monitor);
    }

    /**
     * Counts registrations, confirmations, rollbacks and timeouts from the events published as
     * they happen. A registration's duration runs from the transaction's creation to its
     * dispatch; a confirmation's latency from its creation to the server's answer.
     */
    private static void feedFigures(EventBus bus, StatisticsServiceImpl statistics, PerformanceMonitorImpl monitor)
    {
        bus.subscribe(ActionDispatcherImpl.ActionDispatchedEvent.class, event -> {
            // Registration time is dispatch time minus creation time. For example, a transaction
            // created at 1_000_000 and dispatched at 3_500_000 records 2_500_000 ns. The nanoTime
            // values are only subtracted, never read as wall time.
            long nanos = System.nanoTime() - ((ActionDispatcherImpl.ActionDispatchedEvent) event).getTransaction().getCreationTimeNanos();
            statistics.recordRegistration(nanos);
            // Each dispatched transaction counts as active until a change out of
            // WAITING_FOR_SERVER or a completed rollback decrements the count.
            statistics.incrementTransactionsActive();
            monitor.recordRegistrationDuration(nanos);
            monitor.recordTransaction();
        }, EventBus.NORMAL);
        // Latency is measured from the transaction's creation rather than its dispatch, so it
        // includes the registration time recorded above.
        bus.subscribe(ReconciliationManagerImpl.TransactionConfirmedEvent.class, event ->
            monitor.recordConfirmationLatency(System.nanoTime() - ((ReconciliationManagerImpl.TransactionConfirmedEvent) event).getTransaction().getCreationTimeNanos()),
            EventBus.NORMAL);
        // A transaction leaves the waiting ones either through the manager or through the
        // rollback engine, which moves the state itself.
        bus.subscribe(TransactionManagerImpl.TransactionStateChangedEvent.class, event -> {
            TransactionManagerImpl.TransactionStateChangedEvent change = (TransactionManagerImpl.TransactionStateChangedEvent) event;
            // Only transitions out of WAITING_FOR_SERVER count: CONFIRMED is a commit and any
            // other new state is a rollback, so other transitions leave the counters untouched.
            if (change.getOldState() == TransactionState.WAITING_FOR_SERVER)
            {
                statistics.decrementTransactionsActive();
                if (change.getNewState() == TransactionState.CONFIRMED)
                {
                    statistics.recordCommit();
                }
                else
                {
                    statistics.recordRollback();
                }
            }
        }, EventBus.NORMAL);
        bus.subscribe(RollbackEngineImpl.RollbackCompletedEvent.class, event -> {
            // Each completed rollback removes one active transaction and adds one rollback.
            statistics.decrementTransactionsActive();
            statistics.recordRollback();
        }, EventBus.NORMAL);
        // Expirations from reconciliation and from the timeout manager both add to the same
        // timeout count.
        bus.subscribe(ReconciliationManagerImpl.TransactionExpiredEvent.class, event -> statistics.recordTransactionTimeout(), EventBus.NORMAL);
        bus.subscribe(TimeoutManagerImpl.TimeoutExpiredEvent.class, event -> statistics.recordTransactionTimeout(), EventBus.NORMAL);
    }

    private void registerVersionSpecificServices()
    {
        // Reads the installed game version from the loader's minecraft mod entry; orElseThrow
        // throws NoSuchElementException when that entry is absent, which aborts construction.
        String gameVersion = FabricLoader.getInstance().getModContainer("minecraft").orElseThrow()
            .getMetadata().getVersion().getFriendlyString();
        VersionManager versionManager = new VersionManager(gameVersion);
        versionManager.initialize();
        // Registers whichever adapter the version manager chose during initialize, so initialize
        // must run first.
        this.serviceRegistry.register(VersionAdapter.class, versionManager.getActiveAdapter());
    }

    private void publishEngineReady()
    {
        // Called only from the constructor, after a successful lifecycle initialization, so the
        // event is published once per instance.
        EventBus bus = this.serviceRegistry.get(EventBus.class);
        bus.publish(new EngineReadyEvent());
    }

    /**
     * Double-checked locking: the unsynchronized read skips the lock once the instance exists, and
     * the second check inside the lock stops two threads that both saw null from constructing
     * twice. If the constructor throws, instance stays null and the next call tries again.
     */
    public static Bootstrap getInstance()
    {
        if (instance == null)
        {
            synchronized (Bootstrap.class)
            {
                if (instance == null)
                {
                    instance = new Bootstrap();
                }
            }
        }
        return instance;
    }

    public static ServiceRegistry getRegistry()
    {
        // The first call forces construction, so calling it can trigger the whole bootstrap.
        return getInstance().serviceRegistry;
    }

    public EngineLifecycle getEngineLifecycle()
    {
        return engineLifecycle;
    }

    public BackgroundExecutor getBackgroundExecutor()
    {
        return backgroundExecutor;
    }

    public boolean isEngineReady()
    {
        return engineReady;
    }

    public void startEngine()
    {
        // Without a successful initialization, a warning goes to diagnostics and nothing starts.
        if (!this.engineReady)
        {
            DiagnosticsService diag = this.serviceRegistry.get(DiagnosticsService.class);
            diag.log("bootstrap", "WARN", "Engine not ready, skipping start");
            return;
        }
        this.engineLifecycle.start();
    }

    public void shutdown()
    {
        // Unlike crashRecovery, this also shuts down the public API after the lifecycle.
        this.engineLifecycle.shutdown();
        PridaNixAPI.shutdown();
        if (this.backgroundExecutor != null)
        {
            this.backgroundExecutor.shutdown();
        }
    }

    public void crashRecovery(Throwable t)
    {
        DiagnosticsService diag = null;
        // A failing diagnostics lookup is swallowed, so the crash is still followed by the
        // lifecycle and executor shutdown even when nothing can be logged.
        try
        {
            diag = this.serviceRegistry.get(DiagnosticsService.class);
        }
        catch (Exception e)
        {
        }
        if (diag != null)
        {
            // When t.getMessage() is null, the log line ends with the text null.
            diag.log("bootstrap", "CRITICAL", "Crash recovery: " + t.getMessage());
        }
        this.engineLifecycle.shutdown();
        if (this.backgroundExecutor != null)
        {
            this.backgroundExecutor.shutdown();
        }
    }

    /**
     * Checks that the lifecycle's recorded initialization steps fall into four consecutive phases,
     * each closed by a marker step, and only logs the outcome. A phase passes when its marker
     * comes after the previous one and the slice up to and including it holds the required names.
     * For example, Configuration, Logging, EventBus, VersionAdapter, TransactionManager,
     * SnapshotManager, RegistrationEngine, RollbackEngine, ReconciliationManager, RendererBridge,
     * Complete passes all four phases.
     */
    private void verifyIntegrationOrder()
    {
        DiagnosticsService diag = this.serviceRegistry.get(DiagnosticsService.class);
        List<String> order = engineLifecycle.getInitializationOrder();
        if (order.isEmpty())
        {
            diag.log("bootstrap", "WARN", "Integration order not recorded");
            return;
        }
        diag.log("bootstrap", "INFO", "Integration order: " + String.join(" -> ", order));
        // indexOf gives -1 for a missing marker.
        int phase1End = order.indexOf("VersionAdapter");
        int phase2End = order.indexOf("RegistrationEngine");
        int phase3End = order.indexOf("RendererBridge");
        int phase4End = order.indexOf("Complete");
        // Each index comparison comes before its subList call, so a missing or out-of-order marker
        // short-circuits to false instead of making subList throw on a from-index greater than its
        // to-index.
        boolean phase1Valid = phase1End >= 0 && order.subList(0, phase1End + 1).containsAll(List.of("Configuration", "Logging", "EventBus", "VersionAdapter"));
        boolean phase2Valid = phase2End > phase1End && order.subList(phase1End + 1, phase2End + 1).containsAll(List.of("TransactionManager", "SnapshotManager", "RegistrationEngine"));
        boolean phase3Valid = phase3End > phase2End && order.subList(phase2End + 1, phase3End + 1).containsAll(List.of("RollbackEngine", "ReconciliationManager", "RendererBridge"));
        // Phase 4 needs only the Complete marker after RendererBridge, with no required names.
        boolean phase4Valid = phase4End > phase3End;
        if (phase1Valid && phase2Valid && phase3Valid && phase4Valid)
        {
            diag.log("bootstrap", "INFO", "Integration order verified: Phase 1-4 correct");
        }
        else
        {
            diag.log("bootstrap", "WARN", "Integration order deviation detected (P1:" + phase1Valid + " P2:" + phase2Valid + " P3:" + phase3Valid + " P4:" + phase4Valid + ")");
        }
    }

    /**
     * Records the wall-clock time at construction; the event cannot be cancelled and reports the
     * POST phase.
     */
    public static class EngineReadyEvent implements HeroEvent
    {
        private final long timestamp = System.currentTimeMillis();
        public long getTimestamp() { return timestamp; }
        public boolean isCancelable() { return false; }
        public EventPhase getPhase() { return EventPhase.POST; }
    }
}
