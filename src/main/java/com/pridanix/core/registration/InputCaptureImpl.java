/*
 * Turns raw player inputs into ActionRequest objects, with one capture method per input kind. Each
 * method fills a SimpleContext with only the fields its input supplies. All of them go through
 * buildRequest, which wraps the action type, world, player and context in an ActionRequestImpl,
 * always with a null player. The enabled flag is only reported through isEnabled; the capture
 * methods never check it.
 */
package com.pridanix.core.registration;

import com.pridanix.api.registration.ActionContext;
import com.pridanix.api.registration.ActionRequest;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.InputCapture;

/**
 * Implementación de InputCapture para captura de entradas del jugador.
 */
public class InputCaptureImpl implements InputCapture {
    
    private boolean enabled = true;
    
    public InputCaptureImpl() {
    }
    
    @Override
    public ActionRequest captureBlockPlace(Object world, Object blockPos, Object hand, Object face) {
        // -1 marks that no slot is selected, and the hand argument is not stored anywhere.
        return buildRequest(ActionType.BLOCK_PLACEMENT, world, null, new SimpleContext(
            blockPos, null, null, -1, face, null
        ));
    }
    
    @Override
    public ActionRequest captureBlockBreak(Object world, Object blockPos) {
        return buildRequest(ActionType.BLOCK_REMOVAL, world, null, new SimpleContext(
            blockPos, null, null, -1, null, null
        ));
    }
    
    @Override
    public ActionRequest captureEntityInteract(Object world, Object entity, Object hand) {
        // The entity goes into hitResult, the field EntityRegistrationSystem reads when it
        // captures a snapshot.
        return buildRequest(ActionType.ENTITY_INTERACT, world, null, new SimpleContext(
            null, entity, null, -1, null, null
        ));
    }
    
    @Override
    public ActionRequest captureInventoryClick(Object screenHandler, int slot, 
                                                int button, Object actionType) {
        // The screen handler takes the world argument's place and the slot goes into selectedSlot;
        // button and click type are not stored.
        return buildRequest(ActionType.INVENTORY_CLICK, screenHandler, null, new SimpleContext(
            null, null, null, slot, null, null
        ));
    }
    
    @Override
    public ActionRequest captureCombatHit(Object target) {
        // The target fills both the world argument and hitResult.
        return buildRequest(ActionType.COMBAT_HIT, target, null, new SimpleContext(
            null, target, null, -1, null, null
        ));
    }
    
    @Override
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    private ActionRequest buildRequest(ActionType type, Object world, Object player, 
                                      ActionContext context) {
        return new ActionRequestImpl(type, world, player, context);
    }
    
    private record SimpleContext(
        Object targetPosition,
        Object hitResult,
        Object heldItem,
        int selectedSlot,
        Object facing,
        String dimension
    ) implements ActionContext {
        @Override public Object getTargetPosition() { return targetPosition; }
        @Override public Object getHitResult() { return hitResult; }
        @Override public Object getHeldItem() { return heldItem; }
        @Override public int getSelectedSlot() { return selectedSlot; }
        @Override public Object getFacing() { return facing; }
        /**
         * A null dimension falls back to the overworld id, and every capture method passes null,
         * so each context here reports minecraft:overworld.
         */
        @Override public String getDimension() { return dimension != null ? dimension : "minecraft:overworld"; }
    }
}
