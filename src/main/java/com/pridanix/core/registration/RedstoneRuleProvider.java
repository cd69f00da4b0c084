/*
 * Provides no redstone rules: registerRules leaves the registry unchanged, and resolve answers
 * null for every action and context.
 */
package com.pridanix.core.registration;

import com.pridanix.api.registration.RegistrationContext;
import com.pridanix.api.registration.RegistrationRule;
import com.pridanix.api.registration.RegistrationRuleRegistry;

import java.util.Set;

public class RedstoneRuleProvider {

    private static final Set<String> SUPPORTED_VERSIONS = Set.of("1.21");

    public void registerRules(RegistrationRuleRegistry registry) {
        // No rules registered
    }

    public RegistrationRule resolve(Object action, RegistrationContext ctx) {
        // No rule resolves
        return null;
    }
}
