/*
 * An identified check on a transaction, with its message for a failure.
 */
package com.pridanix.api.validation;

import com.pridanix.api.registration.ActionTransaction;

public interface ValidationRule
{
    String getRuleId();
    boolean validate(ActionTransaction transaction);
    String getErrorMessage();
}
