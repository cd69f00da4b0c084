/*
 * Handles a subsystem crash by logging it, rolling back every transaction still in the REGISTERED
 * state through the registration engine, and adding a per-subsystem crash metric. Each rollback is
 * attempted on its own, so one that throws does not stop the rest.
 */
package com.pridanix.core;

import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.RegistrationEngine;
import com.pridanix.api.registration.TransactionManager;
import com.pridanix.api.registration.TransactionState;

import java.util.Collection;
import java.util.Map;

public class CrashHandler
{
    private final DiagnosticsService diagnosticsService;
    private final RegistrationEngine registrationEngine;
    private final TransactionManager transactionManager;
    private final EngineLifecycle engineLifecycle;

    public CrashHandler(DiagnosticsService diagnosticsService, RegistrationEngine registrationEngine,
                        TransactionManager transactionManager, EngineLifecycle engineLifecycle)
    {
        this.diagnosticsService = diagnosticsService;
        this.registrationEngine = registrationEngine;
        this.transactionManager = transactionManager;
        this.engineLifecycle = engineLifecycle;
    }

    public void handleCrash(Throwable t, String subsystem)
    {
        // String.valueOf turns a null exception message into the text null, because Map.of rejects
        // null values.
        this.diagnosticsService.log(subsystem, "ERROR", "Crash in subsystem: " + subsystem,
            Map.of("exception", String.valueOf(t.getMessage())));

        Collection<ActionTransaction> registered = this.transactionManager.getAllInState(TransactionState.REGISTERED);
        for (ActionTransaction tx : registered)
        {
            try
            {
                if(tx != null)
                {
                    this.registrationEngine.rollback(tx.getId());
                }
            }
            catch (Exception e)
            {
            }
        }

        // The metric name is crash. plus the subsystem, so the subsystem network records
        // crash.network with value 1, even when some rollbacks failed.
        this.diagnosticsService.recordMetric("crash." + subsystem, 1);
    }
}
