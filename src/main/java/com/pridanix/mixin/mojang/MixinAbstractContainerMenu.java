package com.pridanix.mixin.mojang;

import com.pridanix.api.registration.ActionContext;
import com.pridanix.api.registration.ActionRequest;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.RegistrationEngine;
import com.pridanix.core.Bootstrap;
import com.pridanix.core.registration.ActionRequestImpl;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures container inventory actions (shift-click, quick move, etc.).
 * Target: {@code net.minecraft.world.inventory.AbstractContainerMenu#clicked(int, int, ContainerInput, Player)}
 *
 * <p>Captured events: shift-click transfers, swap, pickup, throw, quick-craft drags
 * <p>Injection: {@code @Inject} at HEAD
 *
 * <p><b>Data Captured:</b>
 * <ul>
 *   <li>Slot number</li>
 *   <li>Click type (pickup, quick-move, swap, throw, quick-craft)</li>
 * </ul>
 *
 * <p><b>Risks:</b> Version-specific mapping changes in AbstractContainerMenu;
 * quick-move behavior differs between vanilla and modded containers
 *
 * <p><b>Fallback:</b> If method signature changes, fails silently.
 * If container has custom quick-move handling, that's their implementation;
 * PridaNix only observes the client-side input
 */
@Mixin(AbstractContainerMenu.class)
public class MixinAbstractContainerMenu {

    /**
     * The hook runs at HEAD and cannot cancel, so the vanilla click always proceeds. With require
     * = 0 the game still loads when clicked is absent.
     */
    @Inject(
        method = "clicked",
        at = @At("HEAD"),
        cancellable = false,
        require = 0 // Fail gracefully on version changes
    )
    private void pridanix$onSlotClick(int slotNumber, int button, ContainerInput actionType, Player player, CallbackInfo ci) {
        // Every Exception is caught so that a PridaNix failure never interrupts the click itself.
        try {
            RegistrationEngine engine = getRegistrationEngine();
            // Clicks that arrive before the engine exists, or while it is stopped, pass through
            // unrecorded.
            if (engine == null || !engine.isRunning()) {
                return;
            }

            ActionType registrationType = mapActionType(actionType);
            // Click types outside the five mapped ones are dropped.
            if (registrationType == null) {
                return;
            }

            ActionRequest request = createRequest(registrationType, slotNumber, button);
            engine.register(request);

        } catch (Exception e) {
            // Silent failure for injector safety
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private RegistrationEngine getRegistrationEngine() {
        // Any lookup failure becomes null, which the caller treats as the engine not being ready.
        try {
            return Bootstrap.getRegistry().get(RegistrationEngine.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * PICKUP, QUICK_MOVE, SWAP and THROW become INVENTORY_CLICK, and QUICK_CRAFT becomes
     * INVENTORY_DRAG. Anything else, including null, returns null.
     */
    private ActionType mapActionType(ContainerInput actionType) {
        if (actionType == ContainerInput.PICKUP || actionType == ContainerInput.QUICK_MOVE ||
            actionType == ContainerInput.SWAP || actionType == ContainerInput.THROW) {
            return ActionType.INVENTORY_CLICK;
        } else if (actionType == ContainerInput.QUICK_CRAFT) {
            return ActionType.INVENTORY_DRAG;
        }
        return null;
    }

    /**
     * Only the slot number reaches the context; position, hit result, held item and facing are
     * null and the dimension is empty. Both player arguments of the request are null.
     */
    private ActionRequest createRequest(ActionType type, int slot, int button) {
        try {
            ActionContext ctx = new ActionContext() {
                @Override public Object getTargetPosition() { return null; }
                @Override public Object getHitResult() { return null; }
                @Override public Object getHeldItem() { return null; }
                @Override public int getSelectedSlot() { return slot; }
                @Override public Object getFacing() { return null; }
                @Override public String getDimension() { return ""; }
            };
            return new ActionRequestImpl(type, null, null, ctx);
        } catch (Exception e) {
            return null;
        }
    }
}
