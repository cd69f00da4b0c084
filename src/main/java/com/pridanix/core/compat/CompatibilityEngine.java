/*
 * Runs registered compatibility rules against an environment and folds their decisions into one
 * ResolutionResult. initialize must be called before resolve, which otherwise throws
 * IllegalStateException. For each rule that supports the context, resolve evaluates it once for
 * every loaded mod id equal to the rule's modId. Each evaluation becomes a ConflictResolution,
 * recorded both in the call's list and in a history kept across calls. The abort flag, disabled
 * features and warnings are then derived from the sorted list.
 */
package com.pridanix.core.compat;

import com.pridanix.api.compat.CompatibilityRule;
import com.pridanix.api.compat.EnvironmentContext;
import com.pridanix.api.diagnostics.DiagnosticsService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Processes registered CompatibilityRules against the environment context
 * and produces resolution decisions.
 */
public class CompatibilityEngine {

    /**
     * CopyOnWriteArrayList lets registerRule run while resolve iterates; a running resolve keeps
     * iterating the rules it started with.
     */
    private final List<CompatibilityRule> rules = new CopyOnWriteArrayList<>();
    private final List<ConflictResolution> history = new CopyOnWriteArrayList<>();
    private final DiagnosticsService diagnostics;
    private boolean initialized;

    public record ConflictResolution(
            String ruleId, String affectedFeature, String reason,
            CompatibilityRule.CompatibilityDecision decision,
            String suggestedFix, String contextInfo
    ) {
        /**
         * decision and contextInfo may be null; the other four fields are checked.
         */
        public ConflictResolution {
            if (ruleId == null) throw new IllegalArgumentException("ruleId must not be null");
            if (affectedFeature == null) throw new IllegalArgumentException("affectedFeature must not be null");
            if (reason == null) throw new IllegalArgumentException("reason must not be null");
            if (suggestedFix == null) throw new IllegalArgumentException("suggestedFix must not be null");
        }
    }

    public record ResolutionResult(
            boolean engineAborted,
            List<String> disabledFeatures,
            List<String> warnings,
            List<ConflictResolution> resolutions
    ) {
        public ResolutionResult {
            if (disabledFeatures == null) throw new IllegalArgumentException("disabledFeatures must not be null");
            if (warnings == null) throw new IllegalArgumentException("warnings must not be null");
            if (resolutions == null) throw new IllegalArgumentException("resolutions must not be null");
        }
    }

    public CompatibilityEngine(DiagnosticsService diagnostics) {
        this.diagnostics = diagnostics;
    }

    public void initialize() {
        this.initialized = true;
        diagnostics.log("compat", "INFO", "CompatibilityEngine initialized");
    }

    public void registerRule(CompatibilityRule rule) {
        rules.add(rule);
        diagnostics.log("compat", "INFO", "Registered compatibility rule for mod: " + rule.modId());
    }

    public ResolutionResult resolve(EnvironmentContext context) {
        if (!initialized) {
            throw new IllegalStateException("CompatibilityEngine not initialized");
        }

        List<ConflictResolution> resolutions = new ArrayList<>();

        for (CompatibilityRule rule : rules) {
            if (!rule.supports(context)) continue;

            for (String modId : context.loadedMods()) {
                // A mod id listed twice in loadedMods gives two evaluations and two resolutions
                // for the same rule.
                if (!rule.modId().equals(modId)) continue;

                CompatibilityRule.CompatibilityDecision decision = rule.evaluate(context);
                // affectedFeature is the rule's class simple name and reason is the fixed text
                // compatibility, so these are what disabledFeatures and warnings carry.
                ConflictResolution resolution = new ConflictResolution(
                        rule.modId(),
                        rule.getClass().getSimpleName(),
                        "compatibility",
                        decision,
                        "Evaluated by " + rule.getClass().getSimpleName(),
                        "none"
                );
                resolutions.add(resolution);
                // Every matched evaluation goes to history too, even in a call whose result ends
                // up aborted.
                history.add(resolution);

                diagnostics.log("compat", "INFO",
                        "Rule " + rule.getClass().getSimpleName() +
                                " for " + rule.modId() + " -> " + decision);
            }
        }

        // Sort by decision ordinal
        resolutions.sort(Comparator.comparingInt(r -> r.decision().ordinal()));

        // List.sort is stable, so resolutions with equal decisions keep rule-registration and mod
        // order, and the three lists below keep that order; the order between decisions follows
        // the enum's declaration order.
        boolean engineAborted = resolutions.stream()
                .anyMatch(r -> r.decision() == CompatibilityRule.CompatibilityDecision.ABORT_ENGINE);

        List<String> disabledFeatures = resolutions.stream()
                .filter(r -> r.decision() == CompatibilityRule.CompatibilityDecision.DISABLE_FEATURE)
                .map(ConflictResolution::affectedFeature)
                .toList();

        List<String> warnings = resolutions.stream()
                .filter(r -> r.decision() == CompatibilityRule.CompatibilityDecision.WARN)
                .map(ConflictResolution::reason)
                .toList();

        // List.copyOf and Stream.toList both give unmodifiable lists.
        return new ResolutionResult(engineAborted, disabledFeatures,
                warnings, List.copyOf(resolutions));
    }

    public List<ConflictResolution> getHistory() {
        return List.copyOf(history);
    }

    /**
     * history grows with every resolve call until this is called.
     */
    public void clearHistory() {
        history.clear();
    }
}
