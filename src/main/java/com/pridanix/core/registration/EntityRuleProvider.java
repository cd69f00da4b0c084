/*
 * Supplies the registration rule for entity interactions: registerRules adds one
 * EntityInteractRule to a registry, and resolve builds a new rule from an action's text. The rule
 * pairs a packet type with a handler whose handle returns null and whose confirm and rollback do
 * nothing. It also reports fixed strategy names and the supported version set.
 */
package com.pridanix.core.registration;

import com.pridanix.api.registration.ActionHandler;
import com.pridanix.api.registration.ActionRequest;
import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.RegistrationContext;
import com.pridanix.api.registration.RegistrationRule;
import com.pridanix.api.registration.RegistrationRuleRegistry;
import com.pridanix.api.registration.RollbackStrategy;

import java.util.Set;

/**
 * Provider de reglas de registro para interacciones con entidades.
 */
public class EntityRuleProvider {
    
    /**
     * Shared by every rule instance, and immutable because it comes from Set.of.
     */
    private static final Set<String> SUPPORTED_VERSIONS = Set.of("1.21");
    
    public EntityRuleProvider() {
    }
    
    public void registerRules(RegistrationRuleRegistry registry) {
        registry.register(new EntityInteractRule());
    }
    
    /**
     * Matches substrings of the action's text, the constant name of an ActionType. ENTITY_INTERACT
     * and COMBAT_HIT both get a new EntityInteractRule on each call. Null or no match gives null.
     */
    public RegistrationRule resolve(Object action, RegistrationContext ctx) {
        if (action == null) return null;
        
        String name = action.toString();
        
        if (name.contains("ENTITY_INTERACT")) {
            return new EntityInteractRule();
        }
        
        if (name.contains("COMBAT_HIT")) {
            return new EntityInteractRule();
        }
        
        return null;
    }
    
    /**
     * Holds no state, so every instance that resolve creates behaves exactly like the one
     * registerRules adds.
     */
    private static class EntityInteractRule implements RegistrationRule {
        @Override public Object getPacketType() { return "entity:interact"; }
        /**
         * Each call builds a new anonymous handler whose canHandle accepts every request.
         */
        @Override public ActionHandler getHandler() {
            return new ActionHandler() {
                @Override
                public ActionTransaction handle(ActionRequest request) { return null; }
                
                @Override
                public ActionType getActionType() { return ActionType.ENTITY_INTERACT; }
                
                @Override
                public boolean canHandle(ActionRequest request) { return true; }
                
                @Override
                public void confirm(ActionTransaction transaction) {}
                
                @Override
                public void rollback(ActionTransaction transaction, RollbackStrategy strategy) {}
            };
        }
        @Override public String getSnapshotStrategy() { return "entity_state"; }
        @Override public String getReconciliationStrategy() { return "entity_compare"; }
        /**
         * The rollback strategy is given as text matching the ANIMATED constant name that
         * EntityRegistrationSystem transactions report.
         */
        @Override public String getRollbackStrategy() { return "ANIMATED"; }
        @Override public Set<String> getSupportedVersions() { return SUPPORTED_VERSIONS; }
    }
}
