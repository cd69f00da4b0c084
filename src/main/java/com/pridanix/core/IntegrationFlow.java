/*
 * Checks, in five ordered phases, that the services a registration flow relies on are present in a
 * ServiceRegistry, and logs each phase to the DiagnosticsService. executeCompleteFlow stops at the
 * first phase that returns false. Only phases 2 and 3 can fail, on a missing RegistrationEngine,
 * TransactionManager or SnapshotManager. A missing InputCapture, ValidationService,
 * ReconciliationManager or RollbackEngine is only logged.
 */
package com.pridanix.core;

import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.registration.InputCapture;
import com.pridanix.api.registration.ReconciliationManager;
import com.pridanix.api.registration.RegistrationEngine;
import com.pridanix.api.registration.RollbackEngine;
import com.pridanix.api.registration.SnapshotManager;
import com.pridanix.api.registration.TransactionManager;
import com.pridanix.api.services.ServiceRegistry;
import com.pridanix.api.validation.ValidationService;

public class IntegrationFlow {
    
    private final ServiceRegistry registry;
    private final DiagnosticsService diagnostics;

    /**
     * Diagnostics is looked up once here, and every phase logs through it without a null check.
     */
    public IntegrationFlow(ServiceRegistry registry) {
        this.registry = registry;
        this.diagnostics = registry.get(DiagnosticsService.class);
    }

    /**
     * Returns true only if all five phases pass. Example: with no SnapshotManager, phases 1 and 2
     * log and pass, phase 3 logs an ERROR and returns false, and phases 4 and 5 never run.
     */
    public boolean executeCompleteFlow() {
        diagnostics.log("integration", "INFO", "Starting integration flow demonstration");
        
        if (!phase1InputCapture()) return false;
        if (!phase2Registration()) return false;
        if (!phase3Transaction()) return false;
        if (!phase4Validation()) return false;
        if (!phase5CommitOrRollback()) return false;
        
        diagnostics.log("integration", "INFO", "Integration flow completed successfully");
        return true;
    }

    private boolean phase1InputCapture() {
        diagnostics.log("integration", "INFO", "Phase 1: Input Capture");
        
        InputCapture inputCapture = registry.get(InputCapture.class);
        if (inputCapture == null) {
            diagnostics.log("integration", "WARN", "InputCapture not registered, using default flow");
            return true;
        }
        
        return true;
    }

    private boolean phase2Registration() {
        diagnostics.log("integration", "INFO", "Phase 2: Registration Engine");
        
        RegistrationEngine engine = registry.get(RegistrationEngine.class);
        if (engine == null) {
            diagnostics.log("integration", "ERROR", "RegistrationEngine not registered");
            return false;
        }
        
        return true;
    }

    private boolean phase3Transaction() {
        diagnostics.log("integration", "INFO", "Phase 3: Transaction Management");
        
        TransactionManager txManager = registry.get(TransactionManager.class);
        if (txManager == null) {
            diagnostics.log("integration", "ERROR", "TransactionManager not registered");
            return false;
        }
        
        SnapshotManager snapshotManager = registry.get(SnapshotManager.class);
        if (snapshotManager == null) {
            diagnostics.log("integration", "ERROR", "SnapshotManager not registered");
            return false;
        }
        
        return true;
    }

    private boolean phase4Validation() {
        diagnostics.log("integration", "INFO", "Phase 4: Validation");
        
        ValidationService validationService = registry.get(ValidationService.class);
        if (validationService == null) {
            diagnostics.log("integration", "WARN", "ValidationService not registered, skipping validation");
            return true;
        }
        
        return true;
    }

    /**
     * Both services are optional here: each missing one adds a WARN, and the phase returns true
     * either way.
     */
    private boolean phase5CommitOrRollback() {
        diagnostics.log("integration", "INFO", "Phase 5: Commit/Rollback");
        
        ReconciliationManager reconciliation = registry.get(ReconciliationManager.class);
        if (reconciliation == null) {
            diagnostics.log("integration", "WARN", "ReconciliationManager not registered");
        }
        
        RollbackEngine rollbackEngine = registry.get(RollbackEngine.class);
        if (rollbackEngine == null) {
            diagnostics.log("integration", "WARN", "RollbackEngine not registered");
        }
        
        return true;
    }

    /**
     * Fixed display labels that executeCompleteFlow does not use; a new array is built on each
     * call, so a caller may change its copy.
     */
    public static String[] getIntegrationPhases() {
        return new String[]{
            "Phase 1: Input Capture",
            "Phase 2: Registration Engine",
            "Phase 3: Transaction & Snapshot Management",
            "Phase 4: Validation",
            "Phase 5: Reconciliation & Commit/Rollback"
        };
    }
}
