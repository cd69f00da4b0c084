/*
 * Validates a transaction, compares server and client inventory stacks or block states, and checks
 * an entity or screen type, each returning a pass or failure.
 */
package com.pridanix.api.security;

import com.pridanix.api.registration.ActionTransaction;

public interface SecurityValidator
{
    ValidationResult validate(ActionTransaction transaction);
    ValidationResult validateInventory(int serverSlot, Object serverStack, Object clientStack);
    ValidationResult validateBlock(Object serverState, Object clientState);
    ValidationResult validateEntity(Object entity);
    ValidationResult validateGui(Object screenType);
}
