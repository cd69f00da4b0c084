/*
 * Checks the static PridaNixAPI facade against real core services placed in a ServiceRegistryImpl:
 * failure before initialize, events for registered providers, the engine-running flag, and
 * registration rules found and removed by packet type or by rule id.
 */
package com.pridanix.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridanix.api.events.EventBus;
import com.pridanix.api.registration.ActionHandler;
import com.pridanix.api.registration.RegistrationEngine;
import com.pridanix.api.registration.RegistrationRule;
import com.pridanix.api.registration.RegistrationRuleRegistry;
import com.pridanix.core.reconciliation.StateRegistryImpl;
import com.pridanix.core.registration.RegistrationEngineImpl;
import com.pridanix.core.registration.RegistrationRuleRegistryImpl;
import com.pridanix.core.services.DiagnosticsServiceImpl;
import com.pridanix.core.services.ServiceRegistryImpl;
import com.pridanix.core.snapshot.SnapshotManagerImpl;
import com.pridanix.core.transaction.TimeoutManagerImpl;
import com.pridanix.core.transaction.TransactionManagerImpl;
import com.pridanix.core.transaction.TransactionQueueManagerImpl;
import com.pridanix.test.MockEventBus;
import com.pridanix.test.TestFramework;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PridaNixAPITest {

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh registry and bus.
     */
    private final ServiceRegistryImpl registry = new ServiceRegistryImpl();
    private final MockEventBus bus = TestFramework.createEventBus();

    @AfterEach
    void shutdown() {
        // The API is static, so it is shut down after each test; otherwise
        // callsBeforeInitializeFail would find it initialized by an earlier test.
        PridaNixAPI.shutdown();
    }

    @Test
    void callsBeforeInitializeFail() {
        IllegalStateException e = assertThrows(IllegalStateException.class, PridaNixAPI::getEventBus);
        assertEquals("PridaNixAPI not initialized", e.getMessage());
        assertThrows(IllegalStateException.class, () -> PridaNixAPI.registerExtension(api -> { }));
        // The running flag answers false instead of throwing before initialize.
        assertFalse(PridaNixAPI.isEngineRunning());
    }

    @Test
    void classifierAndSnapshotProviderArePublished() {
        registry.register(EventBus.class, bus);
        PridaNixAPI.initialize(registry);

        // Null is accepted for both, and each call still publishes its event on the registered
        // bus.
        PridaNixAPI.registerPacketClassifier(null);
        PridaNixAPI.registerSnapshotProvider(null);

        // Events appear in call order: the classifier event first, then the snapshot provider
        // event.
        assertTrue(TestFramework.collectEvents(bus).get(0) instanceof PridaNixAPI.PacketClassifierRegisteredEvent);
        assertTrue(TestFramework.collectEvents(bus).get(1) instanceof PridaNixAPI.SnapshotProviderRegisteredEvent);
    }

    @Test
    void engineRunningFollowsTheEngineAndTheApi(@TempDir Path dir) {
        TransactionManagerImpl transactions = new TransactionManagerImpl(bus);
        SnapshotManagerImpl snapshots = new SnapshotManagerImpl();
        // A full engine over real managers; the timeout manager gets null for its rollback engine.
        RegistrationEngineImpl engine = new RegistrationEngineImpl(transactions, new TransactionQueueManagerImpl(),
            new StateRegistryImpl(snapshots, null, bus), bus,
            new TimeoutManagerImpl(null, transactions, bus, new DiagnosticsServiceImpl(dir.resolve("pridanix.log"))), snapshots);
        registry.register(RegistrationEngine.class, engine);
        PridaNixAPI.initialize(registry);

        engine.initialize();
        // The flag follows the engine once the API can reach it through the registry.
        assertTrue(PridaNixAPI.isEngineRunning());
        engine.shutdown();
        assertFalse(PridaNixAPI.isEngineRunning());
        engine.initialize();
        PridaNixAPI.shutdown();
        // After PridaNixAPI.shutdown the flag is false, although the engine was initialized again.
        assertFalse(PridaNixAPI.isEngineRunning());
    }

    @Test
    void registeredRuleIsListedUntilUnregistered() {
        RegistrationRuleRegistryImpl rules = new RegistrationRuleRegistryImpl();
        registry.register(RegistrationRuleRegistry.class, rules);
        PridaNixAPI.initialize(registry);
        RegistrationRule rule = new RegistrationRule() {
            @Override public Object getPacketType() { return "test:packet"; }
            @Override public ActionHandler getHandler() { return rules.getAll().get(0).getHandler(); }
            @Override public String getSnapshotStrategy() { return "MINIMAL"; }
            @Override public String getReconciliationStrategy() { return "STATE_MERGE"; }
            @Override public String getRollbackStrategy() { return "INSTANT"; }
            @Override public Set<String> getSupportedVersions() { return Set.of(); }
        };

        PridaNixAPI.registerRegistrationRule(rule);
        assertTrue(rules.getAll().contains(rule));
        // find looks the rule up by its packet type and returns the same instance.
        assertEquals(rule, PridaNixAPI.registrationRules().find("test:packet"));

        // Unregistering by packet type removes the rule both from the registry's list and from
        // find.
        PridaNixAPI.registrationRules().unregister("test:packet");
        assertFalse(rules.getAll().contains(rule));
        assertNull(PridaNixAPI.registrationRules().find("test:packet"));

        // The rule id formed in register, the packet type's class name plus its string form.
        PridaNixAPI.registerRegistrationRule(rule);
        // Unregistering by the full rule id has the same effect.
        PridaNixAPI.registrationRules().unregister("java.lang.String:test:packet");
        assertFalse(rules.getAll().contains(rule));
        assertNull(PridaNixAPI.registrationRules().find("test:packet"));
    }
}
