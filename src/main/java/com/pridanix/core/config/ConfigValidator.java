/*
 * Checks config entries against a list of rules, each of which looks at one key and returns an
 * error message or null. validate runs every rule on one key and value and collects the messages,
 * and validateAll does that for each map entry. addRule appends rules that run after the five
 * defaults. A value of the wrong type, such as the string "50" for a numeric key, matches no
 * default rule and passes.
 */
package com.pridanix.core.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Validates configuration values against bounds and rules.
 */
public class ConfigValidator {

    @FunctionalInterface
    public interface ValidationRule {
        /**
         * Return null when the value is acceptable or the key is not this rule's.
         */
        String validate(String key, Object value);
    }

    private final List<ValidationRule> rules = new ArrayList<>();

    public ConfigValidator() {
        registerDefaultRules();
    }

    private void registerDefaultRules() {
        // Timeout must be between 1 and 10000
        rules.add((key, value) -> {
            if ("pridanix.transaction_timeout_ticks".equals(key) && value instanceof Number) {
                // intValue truncates, so 0.5 becomes 0 and fails, while 10000.9 becomes 10000 and
                // passes.
                int v = ((Number) value).intValue();
                if (v < 1 || v > 10000) {
                    return "transaction_timeout_ticks must be between 1 and 10000";
                }
            }
            return null;
        });

        // Max pending transactions must be between 1 and 100000
        rules.add((key, value) -> {
            if ("pridanix.max_pending_transactions".equals(key) && value instanceof Number) {
                int v = ((Number) value).intValue();
                if (v < 1 || v > 100000) {
                    return "max_pending_transactions must be between 1 and 100000";
                }
            }
            return null;
        });

        // Aggressiveness must be 0.0-1.0
        rules.add((key, value) -> {
            if ("pridanix.aggressiveness".equals(key) && value instanceof Number) {
                // doubleValue keeps fractions, so 1.0 passes and 1.01 fails.
                double v = ((Number) value).doubleValue();
                if (v < 0.0 || v > 1.0) {
                    return "aggressiveness must be between 0.0 and 1.0";
                }
            }
            return null;
        });

        // Log level must be valid
        rules.add((key, value) -> {
            // Matching is case-sensitive: "info" is rejected.
            if ("pridanix.log_level".equals(key) && value instanceof String v) {
                if (!v.equals("TRACE") && !v.equals("DEBUG") && !v.equals("INFO")
                        && !v.equals("WARN") && !v.equals("ERROR")) {
                    return "log_level must be one of: TRACE, DEBUG, INFO, WARN, ERROR";
                }
            }
            return null;
        });

        // Rollback strategy must be valid
        rules.add((key, value) -> {
            if ("pridanix.rollback_strategy".equals(key) && value instanceof String v) {
                if (!v.equals("ANIMATED") && !v.equals("INSTANT") && !v.equals("DEFERRED")) {
                    return "rollback_strategy must be one of: ANIMATED, INSTANT, DEFERRED";
                }
            }
            return null;
        });
    }

    /**
     * Validate a configuration key-value pair.
     * @return list of validation errors (empty if valid)
     */
    public List<String> validate(String key, Object value) {
        // An empty list means no rule objected; each rule adds at most one message.
        List<String> errors = new ArrayList<>();
        for (ValidationRule rule : rules) {
            String error = rule.validate(key, value);
            if (error != null) errors.add(error);
        }
        return errors;
    }

    /**
     * Validate multiple config values at once.
     */
    public List<String> validateAll(Map<String, Object> config) {
        List<String> errors = new ArrayList<>();
        for (Map.Entry<String, Object> entry : config.entrySet()) {
            // Messages carry no key beyond their own text, and their order follows the map's
            // iteration order.
            errors.addAll(validate(entry.getKey(), entry.getValue()));
        }
        return errors;
    }

    /**
     * Add a custom validation rule.
     */
    public void addRule(ValidationRule rule) {
        rules.add(rule);
    }
}
