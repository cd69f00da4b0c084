package com.pridanix.api.registration;

/**
 * Holds all registered rules and provides lookup for incoming packets.
 */
public interface RegistrationRuleRegistry {
    void register(RegistrationRule rule);
    /**
     * Looks up the rule for a packet type; see RegistrationRule.getPacketType.
     */
    RegistrationRule find(Object packetType);
    void unregister(String packetType);
}
