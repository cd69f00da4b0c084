/*
 * Supplies two fixed registration rules, one for block placement and one for block removal. They
 * can be registered together with a rule registry, or one can be picked from the text of an
 * action. Each rule reports a packet type string, names for its snapshot, reconciliation and
 * rollback strategies, a shared set of supported versions, and a handler of its own.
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

import java.util.Objects;
import java.util.Set;

/**
 * BlockRuleProvider — provides RegistrationRules for block-related packet types
 * and resolves action -> rule mappings for the registration system.
 */
public class BlockRuleProvider
{

    /**
     * Set.of returns an unmodifiable set, so both rules can share it without copying.
     */
    private static final Set<String> SUPPORTED_VERSIONS = Set.of("1.21");

    /**
     * Register all default block rules with the rule registry.
     */
    public void registerRules(RegistrationRuleRegistry registry)
    {
        // Registers new rule instances on every call, placement first.
        registry.register(new BlockPlacementRule());
        registry.register(new BlockRemovalRule());
    }

    /**
     * Resolve the registration rule for a given action by its name.
     * Returns null if no block rule matches.
     */
    public RegistrationRule resolve(Object action, RegistrationContext ctx)
    {
        if (action == null)
        {
            return null;
        }

        // Matching is a substring test on toString(), so ActionType.BLOCK_PLACEMENT matches
        // through its enum name, as does any object whose text contains it. Placement is tested
        // first, so text containing both names yields the placement rule. The context is not
        // consulted, and each match returns a new rule.
        String name = action.toString();
        if (name.contains("BLOCK_PLACEMENT"))
        {
            return new BlockPlacementRule();
        }
        if (name.contains("BLOCK_REMOVAL"))
        {
            return new BlockRemovalRule();
        }

        return null;
    }

    // ---- Inner rule implementations ----

    private static class BlockPlacementRule implements RegistrationRule
    {
        @Override
        public Object getPacketType() { return "block:placement"; }

        /**
         * Builds a new handler on every call, so two calls never return the same instance. Its
         * canHandle() accepts any request, so passing it to ActionDispatcherImpl.registerHandler()
         * would map every ActionType to it, not just BLOCK_PLACEMENT.
         */
        @Override
        public ActionHandler getHandler()
        {
            return new ActionHandler()
            {
                @Override
                public ActionTransaction handle(ActionRequest request)
                {
                    return null;
                }

                @Override
                public ActionType getActionType()
                {
                    return ActionType.BLOCK_PLACEMENT;
                }

                @Override
                public boolean canHandle(ActionRequest request)
                {
                    return true;
                }

                @Override
                public void confirm(ActionTransaction transaction)
                {
                }

                @Override
                public void rollback(ActionTransaction transaction, RollbackStrategy strategy)
                {
                }
            };
        }

        @Override
        public String getSnapshotStrategy() { return "full_block_state"; }

        @Override
        public String getReconciliationStrategy() { return "block_compare"; }

        /**
         * The rollback strategy is given as a string naming the RollbackStrategy.INSTANT constant,
         * not as the enum value.
         */
        @Override
        public String getRollbackStrategy() { return "INSTANT"; }

        @Override
        public Set<String> getSupportedVersions() { return SUPPORTED_VERSIONS; }
    }

    /**
     * Same as BlockPlacementRule except for the packet type and its handler's BLOCK_REMOVAL type;
     * that handler's canHandle() likewise accepts every request.
     */
    private static class BlockRemovalRule implements RegistrationRule
    {
        @Override
        public Object getPacketType() { return "block:removal"; }

        @Override
        public ActionHandler getHandler()
        {
            return new ActionHandler()
            {
                @Override
                public ActionTransaction handle(ActionRequest request)
                {
                    return null;
                }

                @Override
                public ActionType getActionType()
                {
                    return ActionType.BLOCK_REMOVAL;
                }

                @Override
                public boolean canHandle(ActionRequest request)
                {
                    return true;
                }

                @Override
                public void confirm(ActionTransaction transaction)
                {
                }

                @Override
                public void rollback(ActionTransaction transaction, RollbackStrategy strategy)
                {
                }
            };
        }

        @Override
        public String getSnapshotStrategy() { return "full_block_state"; }

        @Override
        public String getReconciliationStrategy() { return "block_compare"; }

        @Override
        public String getRollbackStrategy() { return "INSTANT"; }

        @Override
        public Set<String> getSupportedVersions() { return SUPPORTED_VERSIONS; }
    }
}
