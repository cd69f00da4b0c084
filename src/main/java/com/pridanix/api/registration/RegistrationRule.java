package com.pridanix.api.registration;

import java.util.Set;

/**
 * Rule mapping a Minecraft Packet to a PridaNix ActionHandler.
 * Execution strategies are referenced as strings rather than internal classes.
 */
public interface RegistrationRule {
    Object getPacketType();
    ActionHandler getHandler();
    String getSnapshotStrategy();
    String getReconciliationStrategy();
    /**
     * Strategies are strings here, unlike the RollbackStrategy enum used by the engine.
     */
    String getRollbackStrategy();
    Set<String> getSupportedVersions();
}
