/*
 * Registers inventory slot clicks from the head of class_1703.method_7593 with the
 * RegistrationEngine. mapActionType maps the click's class_1713 kind to INVENTORY_CLICK or
 * INVENTORY_DRAG, and unmapped kinds register nothing. buildRequest then wraps only the slot
 * number in the context. The engine is fetched on every call and used only while it is running.
 * Every exception is passed to forwardError, so the slot click itself proceeds.
 */
package com.pridanix.mixin;

import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.registration.ActionContext;
import com.pridanix.api.registration.ActionRequest;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.RegistrationEngine;
import com.pridanix.core.Bootstrap;
import com.pridanix.core.registration.ActionRequestImpl;

import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1713;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin for ScreenHandler — registers inventory slot clicks with the
 * registration engine.
 *
 * Mixin targets onSlotClick. cancellable=false.
 */
@Mixin(class_1703.class)
public class MixinScreenHandler {

    // ── Injection: slot click ─────────────────────────────────────────

    @Inject(method = "method_7593", at = @At("HEAD"), cancellable = false)
    private void pridanix$onSlotClick(
            int slotNumber,
            int button,
            class_1713 actionType,
            class_1657 player,
            CallbackInfo ci) {
        try {
            RegistrationEngine engine = resolveEngine();
            if (engine != null && engine.isRunning()) {
                ActionType registrationType = mapActionType(actionType);
                if (registrationType != null) {
                    ActionRequest request = buildRequest(
                            registrationType, slotNumber, button
                    );
                    engine.register(request);
                }
            }
        } catch (Exception e) {
            forwardError(e);
        }
    }

    // ── Private methods ───────────────────────────────────────────────

    @Unique
    private RegistrationEngine resolveEngine() {
        // No caching: each click queries the registry, and any exception there yields null so the
        // hook skips.
        try {
            return Bootstrap.getRegistry().get(RegistrationEngine.class);
        } catch (Exception e) {
            return null;
        }
    }

    @Unique
    private ActionType mapActionType(class_1713 actionType) {
        // Both field_7790 and field_7794 count as a plain click; for example, a field_7794 click
        // on slot 5 registers INVENTORY_CLICK with selected slot 5.
        if (actionType == class_1713.field_7790 || actionType == class_1713.field_7794) {
            return ActionType.INVENTORY_CLICK;
        }
        if (actionType == class_1713.field_7789) {
            return ActionType.INVENTORY_DRAG;
        }
        // Every other constant maps to null, and so does a null actionType, since only ==
        // comparisons are made.
        return null; // Skip other action types
    }

    @Unique
    private ActionRequest buildRequest(ActionType type, int slot, int button) {
        // Only the slot number reaches the context, as in the 26.x container hook; the handler and
        // reconciliation read it from there.
        ActionContext ctx = new ActionContext() {
            @Override public Object getTargetPosition() { return null; }
            @Override public Object getHitResult() { return null; }
            @Override public Object getHeldItem() { return null; }
            // The anonymous class captures the raw slot number from the hook, and no range check
            // is made, so any int, negative included, passes through.
            @Override public int getSelectedSlot() { return slot; }
            @Override public Object getFacing() { return null; }
            @Override public String getDimension() { return ""; }
        };
        // World and player are null in this request, so apart from the type, everything it carries
        // sits in the context.
        return new ActionRequestImpl(
                type, null, null, ctx
        );
    }

    @Unique
    private void forwardError(Exception e) {
        try {
            DiagnosticsService diag = Bootstrap.getRegistry().get(DiagnosticsService.class);
            diag.log("mixin", "ERROR", "ScreenHandler injection failed: " + e.getMessage());
        } catch (Exception e1) {
            // Swallow
        }
    }
}
