/*
 * Validates transactions, adds or removes rules by id, and reports the current rules and
 * validation metrics.
 */
package com.pridanix.api.validation;

import com.pridanix.api.registration.ActionTransaction;

import java.util.List;

public interface ValidationService
{
    ValidationResult validateTransaction(ActionTransaction transaction);
    void registerRule(ValidationRule rule);
    void removeRule(String ruleId);
    List<ValidationRule> getRules();
    ValidationMetrics getMetrics();
}
