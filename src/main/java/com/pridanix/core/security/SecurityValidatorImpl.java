/*
 * Checks action transactions against a fixed sequence of rules and switches off a subsystem, named
 * by the transaction's lowercased action type, once it has built up five recorded failures.
 * validate runs the permission, context and registration-state checks in that order, stops at the
 * first failure, and passes it through recordFailure, which counts it in a shared per-subsystem
 * map and, on reaching the limit, adds the subsystem to the disabled set, logs an error and shows
 * the debug overlay. Once disabled, a subsystem fails validate immediately until enableSubsystem
 * clears both its flag and its count. The inventory, block, entity and GUI checks are plain null
 * or range tests whose failures are not counted.
 */
package com.pridanix.core.security;

import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.RegistrationEngine;
import com.pridanix.api.registration.TransactionState;
import com.pridanix.api.security.SecurityValidator;
import com.pridanix.api.security.TrustModel;
import com.pridanix.api.security.ValidationResult;
import com.pridanix.debug.DebugOverlayRenderer;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityValidatorImpl implements SecurityValidator {

    private final DiagnosticsService diagnosticsService;
    private final RegistrationEngine registrationEngine;
    private final DebugOverlayRenderer overlayRenderer;
    /**
     * Counts are never lowered by a passing validation; only enableSubsystem clears them.
     */
    private final Map<String, Integer> subsystemFailures = new ConcurrentHashMap<>();
    private final Set<String> disabledSubsystems = ConcurrentHashMap.newKeySet();
    private static final int MAX_FAILURES = 5;

    public SecurityValidatorImpl(DiagnosticsService diagnosticsService,
                                 RegistrationEngine registrationEngine,
                                 DebugOverlayRenderer overlayRenderer) {
        this.diagnosticsService = diagnosticsService;
        this.registrationEngine = registrationEngine;
        this.overlayRenderer = overlayRenderer;
    }

    @Override
    public ValidationResult validate(ActionTransaction tx) {
        String subsystem = tx.getActionType().name().toLowerCase();

        // This early return bypasses recordFailure, so calls to a disabled subsystem do not raise
        // its count further.
        if (disabledSubsystems.contains(subsystem)) {
            return ValidationResult.failure("Subsystem disabled: " + subsystem, subsystem);
        }

        ValidationResult permissionResult = validatePermission(tx);
        if (!permissionResult.passed()) return recordFailure(permissionResult);

        ValidationResult contextResult = validateContext(tx);
        if (!contextResult.passed()) return recordFailure(contextResult);

        ValidationResult registrationResult = validateRegistrationRule(tx);
        if (!registrationResult.passed()) return recordFailure(registrationResult);

        return ValidationResult.success(subsystem);
    }

    @Override
    public ValidationResult validateInventory(int slot, Object item, Object screen) {
        // Accepts slots 0 through 40 inclusive: -1 and 41 fail, while 0 and 40 pass.
        if (slot < 0 || slot > 40) {
            return ValidationResult.failure("Invalid inventory slot: " + slot, "inventory");
        }
        if (item == null) {
            return ValidationResult.failure("Null item in inventory", "inventory");
        }
        return ValidationResult.success("inventory");
    }

    @Override
    public ValidationResult validateBlock(Object pos, Object world) {
        if (pos == null) return ValidationResult.failure("Null block position", "block");
        if (world == null) return ValidationResult.failure("Null world for block", "block");
        return ValidationResult.success("block");
    }

    @Override
    public ValidationResult validateEntity(Object entity) {
        if (entity == null) return ValidationResult.failure("Null entity", "entity");
        return ValidationResult.success("entity");
    }

    @Override
    public ValidationResult validateGui(Object screen) {
        if (screen == null) return ValidationResult.failure("Null GUI screen", "gui");
        return ValidationResult.success("gui");
    }

    private ValidationResult validatePermission(ActionTransaction tx) {
        String domain = tx.getActionType() == ActionType.BLOCK_PLACEMENT
            ? "world" : "rendering";
        TrustModel model = TrustModel.forDomain(domain);

        if (model == TrustModel.AUTHORITATIVE) {
            return ValidationResult.success(tx.getActionType().name().toLowerCase());
        }
        return ValidationResult.success(tx.getActionType().name().toLowerCase());
    }

    private ValidationResult validateContext(ActionTransaction tx) {
        if (tx.getContextSnapshot() == null) {
            return ValidationResult.failure("Missing context snapshot", tx.getActionType().name().toLowerCase());
        }
        return ValidationResult.success(tx.getActionType().name().toLowerCase());
    }

    private ValidationResult validateRegistrationRule(ActionTransaction tx) {
        // Only transactions in the CREATED or QUEUED state pass; any other state fails this check.
        if (tx.getState() != TransactionState.CREATED && tx.getState() != TransactionState.QUEUED) {
            return ValidationResult.failure("Invalid transaction state for registration",
                tx.getActionType().name().toLowerCase());
        }
        return ValidationResult.success(tx.getActionType().name().toLowerCase());
    }

    private ValidationResult recordFailure(ValidationResult result) {
        String subsystem = result.subsystem();
        // ConcurrentHashMap.merge increments atomically per key, so concurrent failures for one
        // subsystem each receive a distinct count; the first failure yields 1.
        int failures = subsystemFailures.merge(subsystem, 1, Integer::sum);

        diagnosticsService.log(subsystem, "WARN", "Validation failed: " + result.message(),
            Map.of("failures", String.valueOf(failures)));

        // Example: the fifth recorded failure for "block_placement" gives failures = 5 and
        // disables it; >= also covers counts above five reached by calls that passed the disabled
        // check before the flag was set.
        if (failures >= MAX_FAILURES) {
            disabledSubsystems.add(subsystem);
            diagnosticsService.log(subsystem, "ERROR",
                "Subsystem disabled after " + failures + " failures");
            overlayRenderer.setVisible(true);
        }

        return result;
    }

    /**
     * Returns an unmodifiable snapshot, so later disables or enables do not show in it and callers
     * cannot alter the live set through it.
     */
    public Set<String> getDisabledSubsystems() {
        return Set.copyOf(disabledSubsystems);
    }

    /**
     * Clearing the count as well means a re-enabled subsystem needs five new failures before it is
     * disabled again.
     */
    public void enableSubsystem(String subsystem) {
        disabledSubsystems.remove(subsystem);
        subsystemFailures.remove(subsystem);
    }
}
