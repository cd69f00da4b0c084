package com.pridanix.api.registration;

/**
 * Normalized interaction context captured from client input.
 */
public interface ActionContext {
    /**
     * Game values are typed Object so this API stays free of game classes.
     */
    Object getTargetPosition();
    Object getHitResult();
    Object getHeldItem();
    int getSelectedSlot();
    Object getFacing();
    String getDimension();
}
