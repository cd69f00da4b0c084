package com.pridanix.api;

import com.pridanix.api.config.ConfigService;
import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.events.EventBus;
import com.pridanix.api.events.HeroEvent;
import com.pridanix.api.extension.LagBeGoneExtension;
import com.pridanix.api.extension.SnapshotProvider;
import com.pridanix.api.monitor.PerformanceMonitor;
import com.pridanix.api.network.PacketClassifier;
import com.pridanix.api.pool.ObjectPool;
import com.pridanix.api.registration.RegistrationEngine;
import com.pridanix.api.registration.RegistrationRule;
import com.pridanix.api.registration.RegistrationRuleRegistry;
import com.pridanix.api.services.ServiceRegistry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Public API facade for extensions.
 *
 * Provides access to registered services including:
 * - Event Bus
 * - Diagnostics
 * - Configuration
 * - Performance Monitor
 * - Object Pool
 */
public final class PridaNixAPI {

    /**
     * Volatile so that other threads see the registry set by initialize() and cleared by
     * shutdown().
     */
    private static volatile ServiceRegistry registry;
    private static volatile boolean initialized = false;
    private static volatile boolean engineStarted = false;
    /**
     * The handle registered extensions are initialized against; only this class can make one.
     */
    private static final PridaNixAPI INSTANCE = new PridaNixAPI();
    private static final List<LagBeGoneExtension> extensions = new CopyOnWriteArrayList<>();

    private PridaNixAPI() {
        // Prevent instantiation
    }

    /**
     * Initialize API with service registry
     */
    public static void initialize(ServiceRegistry serviceRegistry) {
        // A second call throws. shutdown() resets the flag so that initialize() can run again.
        if (initialized) {
            throw new IllegalStateException("PridaNixAPI already initialized");
        }
        // The registry is written before the flag, so a thread that reads initialized as true also
        // sees this registry.
        registry = serviceRegistry;
        initialized = true;
    }

    /**
     * Get Event Bus for event subscription
     */
    public static EventBus getEventBus() {
        checkInitialized();
        return registry.get(EventBus.class);
    }

    /**
     * Get Registration Engine
     */
    public static RegistrationEngine getRegistrationEngine() {
        checkInitialized();
        return registry.get(RegistrationEngine.class);
    }

    /**
     * Get Configuration Service
     */
    public static ConfigService getConfigService() {
        checkInitialized();
        return registry.get(ConfigService.class);
    }

    /**
     * Get Diagnostics Service
     */
    public static DiagnosticsService getDiagnosticsService() {
        checkInitialized();
        return registry.get(DiagnosticsService.class);
    }

    /**
     * Registration Rule Registry accessor
     */
    public static RegistrationRuleRegistry registrationRules() {
        checkInitialized();
        return registry.get(RegistrationRuleRegistry.class);
    }

    /**
     * Shorthand accessor for Event Bus
     */
    public static EventBus eventBus() {
        return getEventBus();
    }

    /**
     * Shorthand accessor for Diagnostics
     */
    public static DiagnosticsService diagnostics() {
        return getDiagnosticsService();
    }

    /**
     * Shorthand accessor for Configuration
     */
    public static ConfigService configuration() {
        return getConfigService();
    }

    /**
     * Performance Monitor accessor
     */
    public static PerformanceMonitor performanceMonitor() {
        checkInitialized();
        return registry.get(PerformanceMonitor.class);
    }

    /**
     * Object Pool accessor
     */
    public static <T> ObjectPool<T> objectPool() {
        // Unchecked: the raw pool from the registry is returned as whatever ObjectPool<T> the
        // caller infers. No element type is checked here.
        checkInitialized();
        return registry.get(ObjectPool.class);
    }

    /**
     * Register custom registration rule
     */
    public static void registerRegistrationRule(RegistrationRule rule) {
        checkInitialized();
        RegistrationRuleRegistry ruleRegistry = registry.get(RegistrationRuleRegistry.class);
        // If no rule registry is registered, this call does nothing and reports nothing.
        if (ruleRegistry != null) {
            ruleRegistry.register(rule);
        }
    }

    /**
     * Register packet classifier
     */
    public static void registerPacketClassifier(PacketClassifier classifier) {
        checkInitialized();
        EventBus bus = getEventBus();
        // Classifiers are not kept here. They reach consumers only through this event, so with no
        // bus the call has no effect.
        if (bus != null) {
            bus.publish(new PacketClassifierRegisteredEvent(classifier));
        }
    }

    /**
     * Register snapshot provider
     */
    public static void registerSnapshotProvider(SnapshotProvider provider) {
        checkInitialized();
        EventBus bus = getEventBus();
        if (bus != null) {
            bus.publish(new SnapshotProviderRegisteredEvent(provider));
        }
    }

    /**
     * Register extension module
     */
    public static void registerExtension(LagBeGoneExtension extension) {
        checkInitialized();
        // The extension is initialized before its event is published, so listeners receive an
        // initialized extension. If initialize() throws, no event is sent and it is not kept.
        extension.initialize(INSTANCE);
        extensions.add(extension);
        EventBus bus = getEventBus();
        if (bus != null) {
            bus.publish(new ExtensionRegisteredEvent(extension));
        }
    }

    /**
     * Get registered extension
     */
    public static <T extends LagBeGoneExtension> T getExtension(Class<T> type) {
        checkInitialized();
        // The first registered extension of that type, or null.
        return extensions.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    /**
     * Get all registered extensions
     */
    public static List<LagBeGoneExtension> getExtensions() {
        checkInitialized();
        // In registration order; the copy is unmodifiable.
        return List.copyOf(extensions);
    }

    /**
     * Register compatibility adapter
     */
    public static void registerCompatibilityAdapter(String version, Object adapter) {
        checkInitialized();
    }

    /**
     * Register diagnostics provider
     */
    public static void registerDiagnosticsProvider(String name, Object provider) {
        checkInitialized();
    }

    /**
     * Check if engine is running
     */
    public static boolean isEngineRunning() {
        // Unlike the accessors, this never throws. It returns false before initialize(), after
        // shutdown(), or if the engine lookup fails.
        if (!initialized || registry == null) return false;
        try {
            RegistrationEngine engine = registry.get(RegistrationEngine.class);
            return engine != null && engine.isRunning();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Get service registry for advanced access
     */
    public static ServiceRegistry getRegistry() {
        checkInitialized();
        return registry;
    }

    /**
     * Shutdown API
     */
    public static void shutdown() {
        // Only the static state is cleared; the services in the registry are not shut down here.
        initialized = false;
        engineStarted = false;
        registry = null;
        extensions.clear();
    }

    /**
     * Check if initialized
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Both checks are needed because initialize(null) sets the flag but leaves the registry null.
     */
    private static void checkInitialized() {
        if (!initialized || registry == null) {
            throw new IllegalStateException("PridaNixAPI not initialized");
        }
    }

    // Event classes for API extension points

    public static final class PacketClassifierRegisteredEvent implements HeroEvent {
        private final PacketClassifier classifier;
        /**
         * Set in the constructor, so it records when the register method published the event.
         */
        private final long timestamp;

        public PacketClassifierRegisteredEvent(PacketClassifier classifier) {
            this.classifier = classifier;
            this.timestamp = System.currentTimeMillis();
        }

        public PacketClassifier getClassifier() { return classifier; }

        @Override
        public long getTimestamp() { return timestamp; }

        @Override
        public boolean isCancelable() { return false; }

        /**
         * Registration notices cannot be cancelled and are sent in the POST phase.
         */
        @Override
        public EventPhase getPhase() { return EventPhase.POST; }
    }

    public static final class SnapshotProviderRegisteredEvent implements HeroEvent {
        private final SnapshotProvider provider;
        private final long timestamp;

        public SnapshotProviderRegisteredEvent(SnapshotProvider provider) {
            this.provider = provider;
            this.timestamp = System.currentTimeMillis();
        }

        public SnapshotProvider getProvider() { return provider; }

        @Override
        public long getTimestamp() { return timestamp; }

        @Override
        public boolean isCancelable() { return false; }

        @Override
        public EventPhase getPhase() { return EventPhase.POST; }
    }

    public static final class ExtensionRegisteredEvent implements HeroEvent {
        private final LagBeGoneExtension extension;
        private final long timestamp;

        public ExtensionRegisteredEvent(LagBeGoneExtension extension) {
            this.extension = extension;
            this.timestamp = System.currentTimeMillis();
        }

        public LagBeGoneExtension getExtension() { return extension; }

        @Override
        public long getTimestamp() { return timestamp; }

        @Override
        public boolean isCancelable() { return false; }

        @Override
        public EventPhase getPhase() { return EventPhase.POST; }
    }
}
