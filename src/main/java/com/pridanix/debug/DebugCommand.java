/*
 * Builds a client-side Brigadier command tree under the literal "pridanix" and sends each
 * subcommand to a private executor that reads or changes one of the injected services, then
 * reports through sendFeedback. The constructor only stores the services; register() subscribes to
 * Fabric's client command registration event, so the tree is built only when that event hands over
 * a dispatcher. Executors keep no state of their own beyond the final service fields. Every
 * executor returns 1 whatever happens, so a bad id or a missing transaction shows up as a feedback
 * line rather than as a command failure. After the built-in tree, further developer commands are
 * added to the same dispatcher through the command registry.
 */
package com.pridanix.debug;

import com.pridanix.api.config.ConfigService;
import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.monitor.PerformanceMonitor;
import com.pridanix.api.monitor.TimingSnapshot;
import com.pridanix.api.registration.ActionContext;
import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.RegistrationEngine;
import com.pridanix.api.registration.StateRegistry;
import com.pridanix.api.registration.TransactionManager;
import com.pridanix.api.registration.TransactionQueueManager;
import com.pridanix.api.registration.TransactionState;
import com.pridanix.api.stats.StatisticsService;
import com.pridanix.api.stats.StatisticsSnapshot;
import com.pridanix.api.version.VersionAdapter;
import com.pridanix.api.version.VersionCapabilities;
import com.pridanix.core.Bootstrap;
import com.pridanix.core.config.ConfigConstants;
import com.pridanix.core.registration.ActionRequestImpl;
import com.pridanix.core.registration.RegistrationEngineImpl;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_7157;

/**
 * Client-side command implementation using Fabric ClientCommandManager API.
 * Registers the client command tree.
 */
public class DebugCommand {

    /**
     * Every collaborator arrives through the constructor and is held final; no executor swaps one
     * out, so each command works against the instances given at construction.
     */
    private final ConfigService configService;
    private final RegistrationEngine registrationEngine;
    private final StateRegistry stateRegistry;
    private final TransactionQueueManager queueManager;
    private final TransactionManager transactionManager;
    private final DiagnosticsService diagnosticsService;
    private final DebugOverlayRenderer overlayRenderer;
    private final PerformanceMonitor performanceMonitor;
    private final StatisticsService statisticsService;
    /**
     * Used only in registerCommands, after the built-in tree is in place.
     */
    private final DeveloperCommandRegistry commandRegistry;

    /**
     * Nothing here checks for null. A missing collaborator only shows up as a NullPointerException
     * when a command that uses it runs, or at registration for commandRegistry.
     */
    public DebugCommand(
        ConfigService configService,
        RegistrationEngine registrationEngine,
        StateRegistry stateRegistry,
        TransactionQueueManager queueManager,
        TransactionManager transactionManager,
        DiagnosticsService diagnosticsService,
        DebugOverlayRenderer overlayRenderer,
        PerformanceMonitor performanceMonitor,
        StatisticsService statisticsService,
        DeveloperCommandRegistry commandRegistry
    ) {
        this.configService = configService;
        this.registrationEngine = registrationEngine;
        this.stateRegistry = stateRegistry;
        this.queueManager = queueManager;
        this.transactionManager = transactionManager;
        this.diagnosticsService = diagnosticsService;
        this.overlayRenderer = overlayRenderer;
        this.performanceMonitor = performanceMonitor;
        this.statisticsService = statisticsService;
        this.commandRegistry = commandRegistry;
    }

    /**
     * Only subscribes; no command exists in any dispatcher until Fabric fires the event. Calling
     * this more than once adds another listener, and each listener runs registerCommands again
     * when the event fires.
     */
    public void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            registerCommands(dispatcher, registryAccess);
        });
    }

    /**
     * registryAccess is taken to match the callback's shape but nothing in the tree uses it.
     */
    private void registerCommands(
            CommandDispatcher<FabricClientCommandSource> dispatcher,
            class_7157 registryAccess) {

        // Only leaves carry executes. Typing an intermediate literal on its own, such as
        // "transaction" or "debug overlay", ends at a node with no command, so Brigadier rejects
        // it. The word() arguments take a single token with no spaces; a UUID fits because it is
        // only hex digits and hyphens.
        dispatcher.register(ClientCommandManager.literal("pridanix")
            .then(ClientCommandManager.literal("status")
                .executes(this::executeStatus))
            .then(ClientCommandManager.literal("config")
                .executes(this::executeConfig))
            .then(ClientCommandManager.literal("transaction")
                .then(ClientCommandManager.literal("list")
                    .executes(this::executeTransactionList))
                .then(ClientCommandManager.literal("inspect")
                    .then(ClientCommandManager.argument("id", StringArgumentType.word())
                        .executes(this::executeTransactionInspect))))
            .then(ClientCommandManager.literal("snapshot")
                .executes(this::executeSnapshot))
            .then(ClientCommandManager.literal("registration")
                .then(ClientCommandManager.literal("disable")
                    .then(ClientCommandManager.argument("module", StringArgumentType.word())
                        .executes(this::executeRegistrationDisable))))
            .then(ClientCommandManager.literal("rollback")
                .then(ClientCommandManager.argument("id", StringArgumentType.word())
                    .executes(this::executeRollback)))
            .then(ClientCommandManager.literal("stats")
                .executes(this::executeStats))
            .then(ClientCommandManager.literal("debug")
                .then(ClientCommandManager.literal("overlay")
                    .then(ClientCommandManager.literal("on")
                        .executes(this::executeOverlayOn))
                    .then(ClientCommandManager.literal("off")
                        .executes(this::executeOverlayOff))
                    .then(ClientCommandManager.literal("toggle")
                        .executes(this::executeOverlayToggle)))
                .then(ClientCommandManager.literal("monitor")
                    .executes(this::executeMonitor))
                .then(ClientCommandManager.literal("export")
                    .executes(this::executeExport))
                .then(ClientCommandManager.literal("timings")
                    .executes(this::executeTimings)))
            .then(ClientCommandManager.literal("reload")
                .executes(this::executeReload))
            .then(ClientCommandManager.literal("simulate")
                .executes(this::executeSimulate))
            .then(ClientCommandManager.literal("adapter")
                .executes(this::executeAdapter))
            .then(ClientCommandManager.literal("diagnostics")
                .executes(this::executeDiagnostics)));

        // This runs after the pridanix tree is registered on the same dispatcher. Brigadier merges
        // literals of the same name, so a "pridanix" node added here gains children instead of
        // replacing this tree.
        commandRegistry.registerToDispatcher(dispatcher);
    }

    // ============================================================
    // Command Executors
    // ============================================================

    private int executeStatus(CommandContext<FabricClientCommandSource> context) {
        // Reads current values from several services in turn, so the lines are not one consistent
        // snapshot.
        FabricClientCommandSource source = context.getSource();
        source.sendFeedback(class_2561.method_43470("=== PridaNix Status ==="));
        source.sendFeedback(class_2561.method_43470("Engine State: " + (registrationEngine.isRunning() ? "RUNNING" : "STOPPED")));
        source.sendFeedback(class_2561.method_43470("Pending Transactions: " + queueManager.size()));
        // Shows the value stored under the "activeCount" key of the registry's statistics.
        source.sendFeedback(class_2561.method_43470("Snapshot Count: " + stateRegistry.getStatistics().get("activeCount")));
        source.sendFeedback(class_2561.method_43470("Debug Overlay: " + overlayRenderer.isVisible()));
        Runtime rt = Runtime.getRuntime();
        // Used heap is total minus free. The two integer divisions truncate, so 300,000,000 bytes
        // becomes 292,968 KB and then 286 MB.
        long mem = rt.totalMemory() - rt.freeMemory();
        source.sendFeedback(class_2561.method_43470("Memory: " + (mem / 1024 / 1024) + " MB"));
        return 1;
    }

    private int executeConfig(CommandContext<FabricClientCommandSource> context) {
        FabricClientCommandSource source = context.getSource();
        source.sendFeedback(class_2561.method_43470("=== PridaNix Config ==="));
        // Only the ENABLED setting is shown; other config keys are not listed here.
        source.sendFeedback(class_2561.method_43470("Enabled: " + configService.get(ConfigConstants.ENABLED)));
        return 1;
    }

    private int executeTransactionList(CommandContext<FabricClientCommandSource> context) {
        FabricClientCommandSource source = context.getSource();
        source.sendFeedback(class_2561.method_43470("=== Transactions ==="));
        // This count comes from the queue manager, while the lines below come from the transaction
        // manager's WAITING_FOR_SERVER set, so the two are read from different services.
        source.sendFeedback(class_2561.method_43470("Pending: " + queueManager.size()));
        // One line per transaction waiting for the server, with the id that inspect and rollback
        // take.
        for (ActionTransaction tx : transactionManager.getAllInState(TransactionState.WAITING_FOR_SERVER)) {
            source.sendFeedback(class_2561.method_43470("  " + tx.getId() + " " + tx.getActionType() + " " + tx.getState()));
        }
        return 1;
    }

    private int executeTransactionInspect(CommandContext<FabricClientCommandSource> context) {
        FabricClientCommandSource source = context.getSource();
        // UUID.fromString throws IllegalArgumentException on text it cannot parse. The catch below
        // turns that into an "Invalid UUID" line instead of a command error.
        String idStr = StringArgumentType.getString(context, "id");
        try {
            UUID id = UUID.fromString(idStr);
            // A null result is treated as an unknown id and reported as not found.
            ActionTransaction tx = transactionManager.get(id);
            if (tx == null) {
                source.sendFeedback(class_2561.method_43470("Transaction not found: " + idStr));
            } else {
                source.sendFeedback(class_2561.method_43470("=== Transaction " + idStr + " ==="));
                source.sendFeedback(class_2561.method_43470("Type: " + tx.getActionType()));
                source.sendFeedback(class_2561.method_43470("State: " + tx.getState()));
                // Creation tick and timeout are printed as raw tick counts, with no conversion to
                // time.
                source.sendFeedback(class_2561.method_43470("Tick: " + tx.getCreationTick()));
                source.sendFeedback(class_2561.method_43470("Timeout: " + tx.getTimeoutTicks()));
            }
        } catch (IllegalArgumentException e) {
            source.sendFeedback(class_2561.method_43470("Invalid UUID: " + idStr));
        }
        return 1;
    }

    private int executeSnapshot(CommandContext<FabricClientCommandSource> context) {
        FabricClientCommandSource source = context.getSource();
        // Taken once, so both printed numbers come from the same snapshot.
        StatisticsSnapshot snap = statisticsService.snapshot();
        source.sendFeedback(class_2561.method_43470("=== Statistics Snapshot ==="));
        source.sendFeedback(class_2561.method_43470("Registrations: " + snap.registrationTotal()));
        source.sendFeedback(class_2561.method_43470("Active Transactions: " + snap.transactionsActive()));
        return 1;
    }

    private int executeRegistrationDisable(CommandContext<FabricClientCommandSource> context) {
        FabricClientCommandSource source = context.getSource();
        // disableModule is reached through a cast to RegistrationEngineImpl. An engine of any
        // other type fails with a ClassCastException before the feedback line. The module name is
        // passed through as typed, and this method does not check it against any list.
        String module = StringArgumentType.getString(context, "module");
        ((RegistrationEngineImpl) registrationEngine).disableModule(module);
        source.sendFeedback(class_2561.method_43470("Registration module disabled: " + module));
        return 1;
    }

    /**
     * Follows the same parse-then-lookup steps as inspect, so a malformed or unknown id never
     * reaches the engine.
     */
    private int executeRollback(CommandContext<FabricClientCommandSource> context) {
        FabricClientCommandSource source = context.getSource();
        String idStr = StringArgumentType.getString(context, "id");
        try {
            UUID id = UUID.fromString(idStr);
            ActionTransaction tx = transactionManager.get(id);
            if (tx == null) {
                source.sendFeedback(class_2561.method_43470("Transaction not found: " + idStr));
            } else {
                TransactionState ts = tx.getState();
                // Only transactions that are neither CONFIRMED nor DESTROYED are passed on. Any
                // other state, including WAITING_FOR_SERVER, goes to the engine's rollback.
                if (ts == TransactionState.CONFIRMED || ts == TransactionState.DESTROYED) {
                    source.sendFeedback(class_2561.method_43470("Transaction already committed or destroyed"));
                } else {
                    // The rollback goes through the engine by id rather than through the
                    // transaction manager. The success line is sent once this call returns.
                    registrationEngine.rollback(id);
                    source.sendFeedback(class_2561.method_43470("Rolled back transaction: " + idStr));
                }
            }
        } catch (IllegalArgumentException e) {
            source.sendFeedback(class_2561.method_43470("Invalid UUID: " + idStr));
        }
        return 1;
    }

    /**
     * Durations are divided by 1000 and labelled "us", so the monitor's values are read as
     * nanoseconds. For example, 2,500,000 shows as 2500us, and 1,999 truncates to 1us.
     */
    private int executeStats(CommandContext<FabricClientCommandSource> context) {
        FabricClientCommandSource source = context.getSource();
        source.sendFeedback(class_2561.method_43470("=== PridaNix Statistics ==="));
        // The whole statistics object and the whole metrics map are printed as their string forms
        // on one line each.
        source.sendFeedback(class_2561.method_43470("Registry: " + stateRegistry.getStatistics()));
        source.sendFeedback(class_2561.method_43470("Metrics: " + diagnosticsService.getMetrics()));
        // One snapshot feeds both average lines.
        TimingSnapshot timing = performanceMonitor.getSnapshot();
        source.sendFeedback(class_2561.method_43470("Avg Registration: " + (timing.registrationDuration() / 1000) + "us"));
        source.sendFeedback(class_2561.method_43470("Avg Tick: " + (timing.tickDuration() / 1000) + "us"));
        return 1;
    }

    private int executeOverlayOn(CommandContext<FabricClientCommandSource> context) {
        overlayRenderer.setVisible(true);
        context.getSource().sendFeedback(class_2561.method_43470("Debug overlay enabled"));
        return 1;
    }

    private int executeOverlayOff(CommandContext<FabricClientCommandSource> context) {
        overlayRenderer.setVisible(false);
        context.getSource().sendFeedback(class_2561.method_43470("Debug overlay disabled"));
        return 1;
    }

    /**
     * Visibility is read back after toggling, so the message reports the new state rather than the
     * old one.
     */
    private int executeOverlayToggle(CommandContext<FabricClientCommandSource> context) {
        overlayRenderer.toggle();
        context.getSource().sendFeedback(class_2561.method_43470("Debug overlay " + (overlayRenderer.isVisible() ? "enabled" : "disabled")));
        return 1;
    }

    private int executeMonitor(CommandContext<FabricClientCommandSource> context) {
        FabricClientCommandSource source = context.getSource();
        source.sendFeedback(class_2561.method_43470("=== Performance Monitor ==="));
        // Same nanosecond-to-microsecond truncation as in executeStats. Snapshot memory and
        // transaction count are printed unconverted.
        TimingSnapshot snap = performanceMonitor.getSnapshot();
        source.sendFeedback(class_2561.method_43470("Tick Duration: " + (snap.tickDuration() / 1000) + "us"));
        source.sendFeedback(class_2561.method_43470("Registration Duration: " + (snap.registrationDuration() / 1000) + "us"));
        source.sendFeedback(class_2561.method_43470("Rollback Duration: " + (snap.rollbackDuration() / 1000) + "us"));
        source.sendFeedback(class_2561.method_43470("Snapshot Memory: " + snap.snapshotMemory() + " bytes"));
        source.sendFeedback(class_2561.method_43470("Transaction Count: " + snap.transactionCount()));
        source.sendFeedback(class_2561.method_43470("Avg Confirmation Latency: " + (snap.avgConfirmationLatency() / 1000) + "us"));
        return 1;
    }

    private int executeExport(CommandContext<FabricClientCommandSource> context) {
        // Export is delegated to the overlay renderer. The confirmation is sent once that call
        // returns, without checking any result.
        overlayRenderer.exportToDiagnostics();
        context.getSource().sendFeedback(class_2561.method_43470("Diagnostics exported"));
        return 1;
    }

    private int executeTimings(CommandContext<FabricClientCommandSource> context) {
        FabricClientCommandSource source = context.getSource();
        source.sendFeedback(class_2561.method_43470("=== Timings ==="));
        // One line per metric, in the map's own iteration order. Values are printed raw, with none
        // of the /1000 conversion the monitor view applies.
        for (Map.Entry<String, Long> entry : performanceMonitor.getMetrics().entrySet()) {
            source.sendFeedback(class_2561.method_43470(entry.getKey() + ": " + entry.getValue()));
        }
        return 1;
    }

    private int executeReload(CommandContext<FabricClientCommandSource> context) {
        // The confirmation is sent only after reload returns; an exception from reload skips it.
        configService.reload();
        context.getSource().sendFeedback(class_2561.method_43470("Configuration reloaded"));
        return 1;
    }

    private int executeSimulate(CommandContext<FabricClientCommandSource> context) {
        // One slot click, built as the container hooks build theirs, goes through the engine; what
        // came of it is read back from the transactions waiting for the server.
        ActionContext ctx = new ActionContext() {
            // Every position, hit, item and facing getter returns null, the slot is 0 and the
            // dimension is empty. Whatever the engine does with the request sees no real world
            // data.
            @Override public Object getTargetPosition() { return null; }
            @Override public Object getHitResult() { return null; }
            @Override public Object getHeldItem() { return null; }
            @Override public int getSelectedSlot() { return 0; }
            @Override public Object getFacing() { return null; }
            @Override public String getDimension() { return ""; }
        };
        // Whether the request took is judged by the pending count rising. For example, 3 before
        // and 4 after prints "registered, 4 waiting for the server"; an unchanged count prints
        // "not registered".
        int before = transactionManager.getPendingCount();
        // The request carries INVENTORY_CLICK and the bare context, with both middle arguments
        // null.
        registrationEngine.register(new ActionRequestImpl(ActionType.INVENTORY_CLICK, null, null, ctx));
        int pending = transactionManager.getPendingCount();
        context.getSource().sendFeedback(class_2561.method_43470("Simulation triggered: INVENTORY_CLICK "
            + (pending > before ? "registered" : "not registered") + ", " + pending + " waiting for the server"));
        return 1;
    }

    private int executeAdapter(CommandContext<FabricClientCommandSource> context) {
        FabricClientCommandSource source = context.getSource();
        // The adapter is looked up in the global Bootstrap registry on each run rather than held
        // in a field like the other services.
        VersionAdapter adapter = Bootstrap.getRegistry().get(VersionAdapter.class);
        VersionCapabilities caps = adapter.getCapabilities();
        source.sendFeedback(class_2561.method_43470("Version adapter info"));
        source.sendFeedback(class_2561.method_43470("Supported Version: " + adapter.getSupportedVersion()));
        source.sendFeedback(class_2561.method_43470("Version: " + adapter.version().getVersionString()));
        // Lists the four capability flags after the capabilities' own version string, all on one
        // line.
        source.sendFeedback(class_2561.method_43470("Capabilities: " + caps.getVersionString()
            + " block=" + caps.hasBlockRegistration() + " inventory=" + caps.hasInventoryRegistration()
            + " entity=" + caps.hasEntityRegistration() + " combat=" + caps.hasCombatRegistration()));
        return 1;
    }

    private int executeDiagnostics(CommandContext<FabricClientCommandSource> context) {
        FabricClientCommandSource source = context.getSource();
        source.sendFeedback(class_2561.method_43470("=== Diagnostics ==="));
        // Prints the same metrics map that executeStats shows on one line, here one entry per line
        // in iteration order.
        for (Map.Entry<String, Number> entry : diagnosticsService.getMetrics().entrySet()) {
            source.sendFeedback(class_2561.method_43470(entry.getKey() + ": " + entry.getValue()));
        }
        return 1;
    }
}
