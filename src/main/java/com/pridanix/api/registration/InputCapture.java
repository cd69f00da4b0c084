/*
 * Contract turning raw client input for block placing, block breaking, entity interaction,
 * inventory clicks and combat hits into ActionRequest objects, with isEnabled reporting whether
 * capture is on.
 */
package com.pridanix.api.registration;

/**
 * Interface responsible for capturing local player input.
 */
public interface InputCapture {
    ActionRequest captureBlockPlace(Object client, Object hitResult, Object hand, Object itemStack);
    ActionRequest captureBlockBreak(Object world, Object blockPos);
    ActionRequest captureEntityInteract(Object entity, Object client, Object packet);
    ActionRequest captureInventoryClick(Object handledScreen, int button, int slot, Object actionType);
    ActionRequest captureCombatHit(Object entity);

    boolean isEnabled();
}
