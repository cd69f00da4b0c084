package com.pridanix.api.registration;

import java.util.Map;

/**
 * The outcome of processing an action.
 */
public interface ActionResult {
    boolean isSuccess();
    ActionTransaction getTransaction();
    String getMessage();
    /**
     * Free-form diagnostic values keyed by name, with no fixed key set.
     */
    Map<String, Object> getDiagnostics();
}
