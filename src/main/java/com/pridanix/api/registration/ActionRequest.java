package com.pridanix.api.registration;

/**
 * Inbound request representing a predicted player interaction.
 */
public interface ActionRequest {
    ActionType getActionType();
    long getTimestamp();
    Object getWorld();
    Object getPlayer();
    /**
     * Holds the interaction details, while the request carries who, where and when.
     */
    ActionContext getContext();
}
