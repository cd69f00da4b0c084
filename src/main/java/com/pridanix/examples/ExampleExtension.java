/*
 * Shows an extension wiring itself into PridaNix. initialize stores the services it needs,
 * registers one registration rule, subscribes a logger to HeroEvent, and then logs the expected
 * action flow. The rule's handler answers inventory clicks by asking the registry's ActionManager
 * to create and register a transaction, then logs it; confirm and rollback only log. The
 * diagnostics field is used by initialize, the handler and the event listener, so it must be set
 * before any of them runs.
 */
package com.pridanix.examples;

import com.pridanix.api.PridaNixAPI;
import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.events.EventBus;
import com.pridanix.api.events.HeroEvent;
import com.pridanix.api.extension.LagBeGoneExtension;
import com.pridanix.api.registration.ActionHandler;
import com.pridanix.api.registration.ActionManager;
import com.pridanix.api.registration.ActionRequest;
import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.RegistrationRule;
import com.pridanix.api.registration.RegistrationRuleRegistry;
import com.pridanix.api.registration.RollbackStrategy;

import java.util.Set;

/**
 * Example LagBeGone extension.
 * Demonstrates registration hooks, event subscription, and the PridaNix flow.
 */
public class ExampleExtension implements LagBeGoneExtension {

    private PridaNixAPI api;
    /**
     * Read later by the rule's handler and the event listener, which only run after initialize has
     * assigned it.
     */
    DiagnosticsService diagnostics;
    private EventBus eventBus;
    private RegistrationRuleRegistry ruleRegistry;

    @Override
    public void initialize(PridaNixAPI api) {
        this.api = api;
        // Services come from static accessors on PridaNixAPI, not from the api instance passed in.
        this.diagnostics = PridaNixAPI.getDiagnosticsService();
        this.eventBus = PridaNixAPI.getEventBus();
        // All three services must be in place before the steps below, since each step uses one of
        // them without a null check.
        this.ruleRegistry = PridaNixAPI.registrationRules();

        diagnostics.log("example", "INFO", "ExampleExtension initializing");

        // Register a custom registration rule
        registerRegistrationRule();

        // Subscribe to events
        subscribeToEvents();

        // Validate the PridaNix flow
        validateFlow();
    }

    private void registerRegistrationRule() {
        RegistrationRule rule = new RegistrationRule() {
            @Override
            public Object getPacketType() {
                return "example:custom_packet";
            }

            @Override
            public ActionHandler getHandler() {
                // A new handler object is built on each getHandler call, and it keeps no state of
                // its own.
                return new ActionHandler() {
                    @Override
                    public ActionType getActionType() {
                        return ActionType.INVENTORY_CLICK;
                    }

                    @Override
                    public boolean canHandle(ActionRequest request) {
                        // Accepts only INVENTORY_CLICK requests, which matches the type
                        // getActionType reports.
                        return request.getActionType() == ActionType.INVENTORY_CLICK;
                    }

                    @Override
                    public ActionTransaction handle(ActionRequest request) {
                        // Example: PridaNix flow - create transaction via ActionManager
                        ActionManager actionManager = PridaNixAPI.getRegistry()
                            .get(ActionManager.class);
                        ActionTransaction tx = actionManager.createAction(request);
                        // The transaction is created first and then registered, so the id logged
                        // below belongs to a transaction the manager already tracks.
                        actionManager.registerTransaction(tx);
                        diagnostics.log("example", "INFO",
                            "Handling action: " + tx.getId());
                        return tx;
                    }

                    @Override
                    public void confirm(ActionTransaction transaction) {
                        diagnostics.log("example", "INFO",
                            "Transaction confirmed: " + transaction.getId());
                    }

                    @Override
                    public void rollback(ActionTransaction transaction, RollbackStrategy strategy) {
                        diagnostics.log("example", "INFO",
                            "Transaction rolled back: " + transaction.getId());
                    }
                };
            }

            @Override
            public String getSnapshotStrategy() {
                // All three strategies are returned as plain strings, so the registry sees only
                // the names MINIMAL, STATE_MERGE and INSTANT.
                return "MINIMAL";
            }

            @Override
            public String getReconciliationStrategy() {
                return "STATE_MERGE";
            }

            @Override
            public String getRollbackStrategy() {
                return "INSTANT";
            }

            @Override
            public Set<String> getSupportedVersions() {
                // Set.of gives an unmodifiable set of version strings, the same ones listed as
                // migration topics in the default documentation index.
                return Set.of("1.21", "1.22", "1.23", "1.24", "1.25", "1.26", "26.1", "26.2");
            }
        };

        ruleRegistry.register(rule);
        diagnostics.log("example", "INFO", "Registration rule registered");
    }

    private void subscribeToEvents() {
        // Subscribes to HeroEvent.class at NORMAL priority. Each delivered event is logged at DEBUG
        // with its simple class name and timestamp.
        eventBus.subscribe(HeroEvent.class, event -> {
            diagnostics.log("example", "DEBUG",
                "Event received: " + event.getClass().getSimpleName() + " at " + event.getTimestamp());
        }, EventBus.NORMAL);
    }

    private void validateFlow() {
        // Only logs the intended stages as text; no validation is performed here.
        diagnostics.log("example", "INFO",
            "Flow: Input -> Registration -> Transaction -> Validation -> Commit/Rollback");
    }
}
