/*
 * Supplies the inventory registration rules. registerRules hands a new click rule and a new drag
 * rule to a registry, and resolve picks a rule by matching the text of an action. Each rule
 * carries a packet type string, strategy names, the shared version set, and a handler built anew
 * on each getHandler call. The rules' handlers answer canHandle with true for every request and
 * return null from handle.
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

public class InventoryRuleProvider {

    /**
     * One immutable set shared by both rule classes; getSupportedVersions returns this same
     * instance from each of them.
     */
    private static final Set<String> SUPPORTED_VERSIONS = Set.of("1.21");

    /**
     * Builds new rule instances on each call, so two calls pass the registry four distinct
     * objects.
     */
    public void registerRules(RegistrationRuleRegistry registry) {
        registry.register(new InventoryClickRule());
        registry.register(new InventoryDragRule());
    }

    /**
     * Matches on the action's text, the constant name of an ActionType. A null action, or a text
     * containing neither marker, yields null. A new rule object is built on every call.
     */
    public RegistrationRule resolve(Object action, RegistrationContext ctx) {
        if (action == null)
            return null;

        // Matching uses contains rather than equals, so any text that embeds a marker matches. For
        // example, "INVENTORY_DRAG_END" resolves to the drag rule.
        String name = action.toString();
        // Click is tested first, so a text containing both markers resolves to the click
        // rule.
        if (name.contains("INVENTORY_CLICK"))
            return new InventoryClickRule();
        if (name.contains("INVENTORY_DRAG"))
            return new InventoryDragRule();

        return null;
    }

    /**
     * The strategy names are plain strings. "INSTANT" spells the RollbackStrategy constant that
     * the transactions of InventoryRegistrationSystem return.
     */
    private static class InventoryClickRule implements RegistrationRule {
        @Override
        public Object getPacketType() {
            return "inventory:click";
        }

        @Override
        public ActionHandler getHandler() {
            // A new anonymous handler per call, so two getHandler calls never return the same
            // object.
            return new ActionHandler() {
                @Override
                public ActionTransaction handle(ActionRequest request) {
                    return null;
                }

                @Override
                public ActionType getActionType() {
                    return ActionType.INVENTORY_CLICK;
                }

                @Override
                public boolean canHandle(ActionRequest request) {
                    // Accepts every request without looking at its action type.
                    return true;
                }

                @Override
                public void confirm(ActionTransaction transaction) {
                }

                @Override
                public void rollback(ActionTransaction transaction, RollbackStrategy strategy) {
                }
            };
        }

        @Override
        public String getSnapshotStrategy() {
            return "slot_snapshot";
        }

        @Override
        public String getReconciliationStrategy() {
            return "slot_compare";
        }

        @Override
        public String getRollbackStrategy() {
            return "INSTANT";
        }

        @Override
        public Set<String> getSupportedVersions() {
            return SUPPORTED_VERSIONS;
        }
    }

    /**
     * Identical to the click rule except for the packet type string and the action type its
     * handler reports.
     */
    private static class InventoryDragRule implements RegistrationRule {
        @Override
        public Object getPacketType() {
            return "inventory:drag";
        }

        @Override
        public ActionHandler getHandler() {
            return new ActionHandler() {
                @Override
                public ActionTransaction handle(ActionRequest request) {
                    return null;
                }

                @Override
                public ActionType getActionType() {
                    return ActionType.INVENTORY_DRAG;
                }

                @Override
                public boolean canHandle(ActionRequest request) {
                    return true;
                }

                @Override
                public void confirm(ActionTransaction transaction) {
                }

                @Override
                public void rollback(ActionTransaction transaction, RollbackStrategy strategy) {
                }
            };
        }

        @Override
        public String getSnapshotStrategy() {
            return "slot_snapshot";
        }

        @Override
        public String getReconciliationStrategy() {
            return "slot_compare";
        }

        @Override
        public String getRollbackStrategy() {
            return "INSTANT";
        }

        @Override
        public Set<String> getSupportedVersions() {
            return SUPPORTED_VERSIONS;
        }
    }
}
