package com.pridanix.core.registration;

import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.registration.ActionHandler;
import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.RegistrationContext;
import com.pridanix.api.registration.RegistrationPlan;
import com.pridanix.api.registration.RegistrationRule;
import com.pridanix.api.registration.RegistrationRuleRegistry;
import com.pridanix.core.Bootstrap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * Rule registry implementation with priority ordering, conflict detection, and provider system.
 * Freezable at EngineReadyEvent.
 * 
 * Contains rule providers for blocks, inventory, and other interactions.
 */
public class RegistrationRuleRegistryImpl implements RegistrationRuleRegistry {
    /**
     * Rules are keyed by packet-type class name plus its string form; entries are keyed by the
     * string form alone, which is the conflict key.
     */
    private final Map<String, RegistrationRule> rules = new ConcurrentHashMap<>();
    private final Map<String, RuleEntry> entries = new ConcurrentHashMap<>();
    /**
     * Priority is registration order, starting at 1.
     */
    private final AtomicInteger priorityCounter = new AtomicInteger();
    private volatile boolean frozen;

    // Rule providers
    private final BlockRuleProvider blockProvider = new BlockRuleProvider();
    private final InventoryRuleProvider inventoryProvider = new InventoryRuleProvider();
    private final EntityRuleProvider entityProvider = new EntityRuleProvider();
    private final GuiRuleProvider guiProvider = new GuiRuleProvider();
    private final RedstoneRuleProvider redstoneProvider = new RedstoneRuleProvider();

    /**
     * Create a new registry and register all providers.
     */
    public RegistrationRuleRegistryImpl() {
        // Providers register during construction, so their rules are in place before freeze can be
        // called.
        registerProviders();
    }

    /**
     * Register all rule providers.
     */
    private void registerProviders() {
        blockProvider.registerRules(this);
        inventoryProvider.registerRules(this);
        entityProvider.registerRules(this);
        guiProvider.registerRules(this);
        redstoneProvider.registerRules(this);
    }

    private record RuleEntry(RegistrationRule rule, int priority) {}

    @Override
    public void register(RegistrationRule rule) {
        if (rule == null || rule.getPacketType() == null) {
            throw new IllegalArgumentException("Rule and packet type must not be null");
        }
        if (frozen) {
            throw new IllegalStateException("Registry is frozen after EngineReadyEvent");
        }
        // Example: a packet type of class a.B whose toString is X gives the id "a.B:X".
        String id = rule.getPacketType().getClass().getName() + ":" + rule.getPacketType().toString();
        // Fail-fast: reject rules with unsupported versions
        String version = detectVersion();
        Set<String> versions = rule.getSupportedVersions();
        // A null or empty version set accepts every version; otherwise it must contain the value
        // from detectVersion.
        if (versions != null && !versions.isEmpty() && !versions.contains(version)) {
            throw new IllegalArgumentException("Rule not supported for version: " + version);
        }
        // Conflict detection by packet type string
        String key = rule.getPacketType().toString();
        // The counter advances before the handler and duplicate checks, so a rejected rule still
        // uses up a number. Priorities may have gaps but stay in registration order.
        int priority = priorityCounter.incrementAndGet();
        if (rule.getHandler() == null) {
            throw new IllegalArgumentException("Handler must not be null");
        }
        // The first rule registered for a key wins; later ones with the same packet-type string
        // are rejected.
        if (entries.containsKey(key)) {
            throw new IllegalArgumentException("Duplicate rule key: " + key);
        }
        entries.put(key, new RuleEntry(rule, priority));
        rules.put(id, rule);
    }

    @Override
    public RegistrationRule find(Object packet) {
        if (packet == null) return null;
        // Exact match first
        String key = packet.toString();
        RuleEntry entry = entries.get(key);
        if (entry != null) return entry.rule;
        // Fallback: class name match
        String className = packet.getClass().getName();
        // Fallback matches when the packet's class name contains a key as a substring. If several
        // keys match, the first in map iteration order wins, and that is not registration order.
        for (var e : entries.entrySet()) {
            if (className.contains(e.getKey())) return e.getValue().rule;
        }
        return null;
    }

    @Override
    public void unregister(String id) {
        // The id is the packet type's string form, the key of entries, or the rule id formed in
        // register (class name plus that string), the key of rules; either drops the rule from both.
        Predicate<RegistrationRule> named = rule -> id.equals(rule.getPacketType().toString())
            || id.equals(rule.getPacketType().getClass().getName() + ":" + rule.getPacketType());
        rules.values().removeIf(named);
        entries.values().removeIf(e -> named.test(e.rule));
    }

    /**
     * Resolve a rule for the given action and produce a RegistrationPlan.
     * Routes to the appropriate rule provider based on action type.
     * 
     * @param action The action to resolve (ActionType)
     * @param ctx The registration context
     * @return The resolved registration plan, or null if no rule found
     */
    public RegistrationPlan resolve(Object action, RegistrationContext ctx) {
        // Try to resolve using providers first based on action category
        String actionClass = action.getClass().getName();
        
        RegistrationRule rule = null;
        
        // Route to appropriate provider based on action type
        if (actionClass.contains("Block") || actionClass.contains("Placement") || actionClass.contains("Break")) {
            rule = blockProvider.resolve(action, ctx);
        } else if (actionClass.contains("Inventory") || actionClass.contains("Slot") || actionClass.contains("Click")) {
            rule = inventoryProvider.resolve(action, ctx);
        } else if (actionClass.contains("Entity") || actionClass.contains("Interact") || actionClass.contains("Attack")) {
            rule = entityProvider.resolve(action, ctx);
        } else if (actionClass.contains("GUI") || actionClass.contains("Screen") || actionClass.contains("Button")) {
            rule = guiProvider.resolve(action, ctx);
        } else if (actionClass.contains("Redstone") || actionClass.contains("Circuit")) {
            rule = redstoneProvider.resolve(action, ctx);
        }
        
        // Fall back to registry-based lookup if provider didn't find a rule
        if (rule == null) {
            // Registry lookup runs only when no provider was chosen or the chosen one returned
            // null.
            rule = find(action);
        }
        
        if (rule == null) {
            // No rule found, emit debug event to diagnostics for traceability
            DiagnosticsService diag = null;
            // A failing diagnostics lookup is swallowed; the warning is logged only when the
            // service is available.
            try { diag = Bootstrap.getRegistry().get(DiagnosticsService.class); } catch (Exception ignored) {}
            if (diag != null) diag.log("registry", "WARN", "No matching rule for " + actionClass + ", forwarding to vanilla");
            // Null means no rule, and the log text says the action is forwarded to vanilla.
            return null;
        }
        ActionHandler handler = rule.getHandler();
        // The action is passed on only when it is an ActionType, otherwise null.
        ActionTransaction transaction = handler.handle(
            new ActionRequestImpl(
                action instanceof ActionType at ? at : null,
                ctx.world(),
                ctx.player(),
                null
            )
        );
        return new RegistrationPlan(
            transaction,
            handler.getClass().getName(),
            rule.getSnapshotStrategy(),
            rule.getReconciliationStrategy()
        );
    }

    /**
     * Freeze the registry after EngineReadyEvent.
     */
    public void freeze() {
        // One-way: nothing here unfreezes the registry.
        this.frozen = true;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public List<RegistrationRule> getOrderedRules() {
        List<RuleEntry> sorted = new ArrayList<>(entries.values());
        // Ascending priority gives registration order.
        sorted.sort(Comparator.comparingInt(e -> e.priority));
        return sorted.stream().map(e -> e.rule).toList();
    }

    public List<RegistrationRule> getAll() {
        return List.copyOf(rules.values());
    }

    private String detectVersion() {
        // Fixed version string checked against each rule's supported versions.
        return "1.21";
    }
}
