/*
 * Checks an action transaction against an ordered list of rules and collects the error message of
 * each rule that fails; the result succeeds only when no rule fails. The constructor registers
 * three built-in rules, and callers can add rules or remove them by id at any time. Because the
 * rule list is copy-on-write, a validation run iterates a stable snapshot even while rules change.
 * Every call also updates shared atomic counters and a running nanosecond total, which getMetrics
 * turns into pass/fail counts and an average time.
 */
package com.pridanix.core.validation;

import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.validation.ValidationMetrics;
import com.pridanix.api.validation.ValidationResult;
import com.pridanix.api.validation.ValidationRule;
import com.pridanix.api.validation.ValidationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ValidationServiceImpl implements ValidationService {

    /**
     * Rules run in insertion order, so error messages come out in registration order. Duplicates
     * are not rejected, so a rule registered twice runs twice and can report its message twice.
     */
    private final CopyOnWriteArrayList<ValidationRule> rules = new CopyOnWriteArrayList<>();

    private final AtomicInteger totalValidated = new AtomicInteger();
    private final AtomicInteger passed = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    private final AtomicLong totalTime = new AtomicLong();

    /**
     * The order here sets the order of the built-in messages. A null transaction fails all three
     * rules, so it yields three messages.
     */
    public ValidationServiceImpl() {
        registerRule(new NotNullRule());
        registerRule(new TimeoutRangeRule());
        registerRule(new TypeSupportedRule());
    }

    @Override
    public ValidationResult validateTransaction(ActionTransaction transaction) {
        long start = System.nanoTime();
        List<String> errors = new ArrayList<>();

        // The loop does not stop at the first failure, so one call reports every failing rule.
        for (ValidationRule rule : rules) {
            if (!rule.validate(transaction)) {
                errors.add(rule.getErrorMessage());
            }
        }

        // Only the rule loop is timed, not the building of the result.
        long duration = System.nanoTime() - start;
        boolean success = errors.isEmpty();

        // Each counter is updated on its own, so a concurrent getMetrics call can read one counter
        // already incremented and another not yet.
        totalValidated.incrementAndGet();
        if (success) {
            passed.incrementAndGet();
        } else {
            failed.incrementAndGet();
        }
        totalTime.addAndGet(duration);

        return new ValidationResult(
                success,
                Collections.unmodifiableList(errors),
                duration
        );
    }

    @Override
    public void registerRule(ValidationRule rule) {
        if (rule == null) {
            throw new IllegalArgumentException("rule must not be null");
        }
        rules.add(rule);
    }

    @Override
    public void removeRule(String ruleId) {
        // Every rule with a matching id is removed, built-in ones included. A null ruleId matches
        // nothing, because equals(null) is false.
        rules.removeIf(rule -> rule.getRuleId().equals(ruleId));
    }

    @Override
    public List<ValidationRule> getRules() {
        // The read-only view is backed by the live list, so rules registered later also appear
        // through it.
        return Collections.unmodifiableList(rules);
    }

    @Override
    public ValidationMetrics getMetrics() {
        // The average uses integer division and is guarded against zero calls. For example, 3
        // validations totalling 10000 ns report 3333.
        long avgTime = totalValidated.get() > 0 ? totalTime.get() / totalValidated.get() : 0;
        return new ValidationMetrics(
                totalValidated.get(),
                passed.get(),
                failed.get(),
                avgTime
        );
    }

    private static class NotNullRule implements ValidationRule {
        @Override
        public String getRuleId() {
            return "not_null";
        }

        @Override
        public boolean validate(ActionTransaction transaction) {
            // Short-circuit evaluation means the getters are called only when the transaction
            // itself is non-null.
            return transaction != null
                    && transaction.getId() != null
                    && transaction.getActionType() != null
                    && transaction.getWorldId() != null;
        }

        @Override
        public String getErrorMessage() {
            return "Transaction or required fields are null";
        }
    }

    private static class TimeoutRangeRule implements ValidationRule {
        /**
         * Both bounds are inclusive: 20 and 600 pass, while 19 and 601 fail.
         */
        private static final int MIN_TIMEOUT = 20;
        private static final int MAX_TIMEOUT = 600;

        @Override
        public String getRuleId() {
            return "timeout_range";
        }

        @Override
        public boolean validate(ActionTransaction transaction) {
            if (transaction == null) {
                return false;
            }
            int timeout = transaction.getTimeoutTicks();
            return timeout >= MIN_TIMEOUT && timeout <= MAX_TIMEOUT;
        }

        @Override
        public String getErrorMessage() {
            return "Timeout ticks must be between " + MIN_TIMEOUT + " and " + MAX_TIMEOUT;
        }
    }

    private static class TypeSupportedRule implements ValidationRule {
        @Override
        public String getRuleId() {
            return "type_supported";
        }

        @Override
        public boolean validate(ActionTransaction transaction) {
            // A null transaction or a null type matches none of the constants below, so the rule
            // returns false.
            ActionType type = transaction != null ? transaction.getActionType() : null;
            return type == ActionType.BLOCK_PLACEMENT
                    || type == ActionType.BLOCK_REMOVAL
                    || type == ActionType.INVENTORY_CLICK
                    || type == ActionType.INVENTORY_DRAG
                    || type == ActionType.ENTITY_INTERACT
                    || type == ActionType.COMBAT_HIT
                    || type == ActionType.DOOR_INTERACT
                    || type == ActionType.BUTTON_INTERACT
                    || type == ActionType.LEVER_INTERACT;
        }

        @Override
        public String getErrorMessage() {
            return "Unsupported action type";
        }
    }
}
