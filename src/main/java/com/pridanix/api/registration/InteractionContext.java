package com.pridanix.api.registration;

import java.util.Map;

/**
 * Represents the environmental context surrounding a player interaction.
 */
public interface InteractionContext {
    Object getTarget();
    Object getHand();
    Object getFace();
    int getSlot();
    long getTimestamp();
    String getDimension();
    /**
     * Extra per-interaction values not covered by the typed getters above.
     */
    Map<String, Object> getMetadata();
}
