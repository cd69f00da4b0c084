/*
 * Supplies three block interaction rules for doors, buttons and levers, each a stateless class
 * that pairs a packet type with a handler and fixed strategy names. registerRules adds one
 * instance of each to a registry, and resolve creates a new one from an action's text. Every
 * handler these rules build accepts any request, returns null from handle, and does nothing on
 * confirm or rollback.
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
 * Provider de reglas de registro para interacciones con GUI.
 */
public class GuiRuleProvider {
    
    /**
     * Shared by all three rules, and immutable because it comes from Set.of.
     */
    private static final Set<String> SUPPORTED_VERSIONS = Set.of("1.21");
    
    public GuiRuleProvider() {
    }
    
    /**
     * Adds a new instance of each rule on every call, so calling it twice passes the registry a
     * second set of rules.
     */
    public void registerRules(RegistrationRuleRegistry registry) {
        registry.register(new DoorInteractRule());
        registry.register(new ButtonInteractRule());
        registry.register(new LeverInteractRule());
    }
    
    /**
     * Matches substrings of the action's text, the constant name of an ActionType. Each match
     * returns a new rule instance. Checks run door, button, then lever, so a text containing
     * several keys takes the first. Null or no match gives null.
     */
    public RegistrationRule resolve(Object action, RegistrationContext ctx) {
        if (action == null) return null;
        
        String name = action.toString();
        
        if (name.contains("DOOR_INTERACT")) {
            return new DoorInteractRule();
        }
        
        if (name.contains("BUTTON_INTERACT")) {
            return new ButtonInteractRule();
        }
        
        if (name.contains("LEVER_INTERACT")) {
            return new LeverInteractRule();
        }
        
        return null;
    }
    
    /**
     * Holds no state, so an instance from resolve behaves exactly like the registered one.
     */
    private static class DoorInteractRule implements RegistrationRule {
        @Override public Object getPacketType() { return "gui:door"; }
        /**
         * Builds a new anonymous handler on each call; it reports DOOR_INTERACT, but its canHandle
         * accepts any request.
         */
        @Override public ActionHandler getHandler() {
            return new ActionHandler() {
                @Override
                public ActionTransaction handle(ActionRequest request) { return null; }
                
                @Override
                public ActionType getActionType() { return ActionType.DOOR_INTERACT; }
                
                @Override
                public boolean canHandle(ActionRequest request) { return true; }
                
                @Override
                public void confirm(ActionTransaction transaction) {}
                
                @Override
                public void rollback(ActionTransaction transaction, RollbackStrategy strategy) {}
            };
        }
        /**
         * The door, button and lever rules share the block_state and block_compare names and
         * differ only in packet type and in the action type their handler reports.
         */
        @Override public String getSnapshotStrategy() { return "block_state"; }
        @Override public String getReconciliationStrategy() { return "block_compare"; }
        /**
         * The rollback strategy is given as text matching the INSTANT constant name of
         * RollbackStrategy.
         */
        @Override public String getRollbackStrategy() { return "INSTANT"; }
        @Override public Set<String> getSupportedVersions() { return SUPPORTED_VERSIONS; }
    }
    
    private static class ButtonInteractRule implements RegistrationRule {
        @Override public Object getPacketType() { return "gui:button"; }
        /**
         * Same shape as the door handler, but reporting BUTTON_INTERACT.
         */
        @Override public ActionHandler getHandler() {
            return new ActionHandler() {
                @Override
                public ActionTransaction handle(ActionRequest request) { return null; }
                
                @Override
                public ActionType getActionType() { return ActionType.BUTTON_INTERACT; }
                
                @Override
                public boolean canHandle(ActionRequest request) { return true; }
                
                @Override
                public void confirm(ActionTransaction transaction) {}
                
                @Override
                public void rollback(ActionTransaction transaction, RollbackStrategy strategy) {}
            };
        }
        @Override public String getSnapshotStrategy() { return "block_state"; }
        @Override public String getReconciliationStrategy() { return "block_compare"; }
        @Override public String getRollbackStrategy() { return "INSTANT"; }
        @Override public Set<String> getSupportedVersions() { return SUPPORTED_VERSIONS; }
    }
    
    private static class LeverInteractRule implements RegistrationRule {
        @Override public Object getPacketType() { return "gui:lever"; }
        /**
         * Reports LEVER_INTERACT, the same action that GuiRegistrationSystem accepts through
         * isScreenAction.
         */
        @Override public ActionHandler getHandler() {
            return new ActionHandler() {
                @Override
                public ActionTransaction handle(ActionRequest request) { return null; }
                
                @Override
                public ActionType getActionType() { return ActionType.LEVER_INTERACT; }
                
                @Override
                public boolean canHandle(ActionRequest request) { return true; }
                
                @Override
                public void confirm(ActionTransaction transaction) {}
                
                @Override
                public void rollback(ActionTransaction transaction, RollbackStrategy strategy) {}
            };
        }
        @Override public String getSnapshotStrategy() { return "block_state"; }
        @Override public String getReconciliationStrategy() { return "block_compare"; }
        @Override public String getRollbackStrategy() { return "INSTANT"; }
        @Override public Set<String> getSupportedVersions() { return SUPPORTED_VERSIONS; }
    }
}
