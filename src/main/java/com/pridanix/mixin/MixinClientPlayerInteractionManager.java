/*
 * Reports client interactions to the RegistrationEngine as ActionRequests from the head of four
 * class_636 methods. method_2896 becomes BLOCK_PLACEMENT, method_2919 becomes ENTITY_INTERACT, and
 * method_2910 and method_2899 both become BLOCK_REMOVAL. Each hook looks the engine up afresh and
 * registers only while the engine reports running. buildRequest assembles each request from the
 * world, a player and either a hit result or a block position. Any exception is caught and passed
 * to forwardError, so the injected method always goes on to run.
 */
package com.pridanix.mixin;

import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.registration.ActionContext;
import com.pridanix.api.registration.ActionRequest;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.RegistrationEngine;
import com.pridanix.core.Bootstrap;
import com.pridanix.core.registration.ActionRequestImpl;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_636;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin for ClientPlayerInteractionManager — intercepts interaction requests
 * before they reach the server.
 *
 * Mixin targets interactBlock, interactItem, attackBlock and breakBlock on the client.
 * All injections are cancellable=false (monitoring only; no request kill).
 */
@Mixin(class_636.class)
public class MixinClientPlayerInteractionManager {

    // ── Injection: block interaction ──────────────────────────────────

    @Inject(method = "method_2896", at = @At("HEAD"), cancellable = false)
    private void pridanix$onInteractBlock(
            class_746 player,
            class_1268 hand,
            class_3965 hitResult,
            CallbackInfoReturnable<class_1269> cir) {
        // The whole hook sits in one try, so a failing lookup, build or register never reaches the
        // intercepted method.
        try {
            RegistrationEngine engine = resolveEngine();
            // A null engine, from a failed lookup, and a stopped engine both skip registration
            // silently; nothing is queued for a later attempt.
            if (engine != null && engine.isRunning()) {
                // The world is read from class_310.method_1551().field_1687 at call time, while
                // the player and hit result are the hook's own arguments.
                ActionRequest request = buildRequest(
                        ActionType.BLOCK_PLACEMENT,
                        class_310.method_1551().field_1687, player, hitResult
                );
                engine.register(request);
            }
        } catch (Exception e) {
            forwardError(e);
        }
    }

    // ── Injection: item interaction ───────────────────────────────────

    @Inject(method = "method_2919", at = @At("HEAD"), cancellable = false)
    private void pridanix$onInteractItem(
            class_1657 player,
            class_1268 hand,
            CallbackInfoReturnable<class_1269> cir) {
        try {
            RegistrationEngine engine = resolveEngine();
            if (engine != null && engine.isRunning()) {
                // No hit result exists on this path, so the context's target position and hit
                // result are both null.
                ActionRequest request = buildRequest(
                        ActionType.ENTITY_INTERACT,
                        class_310.method_1551().field_1687, player, null
                );
                engine.register(request);
            }
        } catch (Exception e) {
            forwardError(e);
        }
    }

    // ── Injection: block attack/destroy ───────────────────────────────

    @Inject(method = "method_2910", at = @At("HEAD"), cancellable = false)
    private void pridanix$onAttackBlock(
            class_2338 pos,
            class_2350 direction,
            CallbackInfoReturnable<Boolean> cir) {
        try {
            RegistrationEngine engine = resolveEngine();
            if (engine != null && engine.isRunning()) {
                // This hook has no player parameter, so both world and player are read from the
                // client instance, and the block position takes the hit-result slot.
                class_310 client = class_310.method_1551();
                ActionRequest request = buildRequest(
                        ActionType.BLOCK_REMOVAL,
                        client.field_1687, client.field_1724, pos
                );
                engine.register(request);
            }
        } catch (Exception e) {
            forwardError(e);
        }
    }

    /**
     * Builds the same BLOCK_REMOVAL request as the attack hook; each call of either method
     * registers a separate request.
     */
    @Inject(method = "method_2899", at = @At("HEAD"), cancellable = false)
    private void pridanix$onBreakBlock(
            class_2338 pos,
            CallbackInfoReturnable<Boolean> cir) {
        try {
            RegistrationEngine engine = resolveEngine();
            if (engine != null && engine.isRunning()) {
                class_310 client = class_310.method_1551();
                ActionRequest request = buildRequest(
                        ActionType.BLOCK_REMOVAL,
                        client.field_1687, client.field_1724, pos
                );
                engine.register(request);
            }
        } catch (Exception e) {
            forwardError(e);
        }
    }

    // ── Private methods ───────────────────────────────────────────────

    @Unique
    private RegistrationEngine resolveEngine() {
        // Looked up on every call with no caching, so an engine registered after startup is picked
        // up; any exception from the registry becomes null.
        try {
            return Bootstrap.getRegistry().get(RegistrationEngine.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The caller chooses the type; the three Object arguments are passed on without checks, so a
     * null world, player or hit result goes straight into the request.
     */
    @Unique
    private ActionRequest buildRequest(ActionType type, Object world, Object player, Object hitResult) {
        // A fresh context per request; apart from the hit result (or block position), every
        // accessor returns a constant: null item, slot 0, null facing, empty dimension.
        ActionContext ctx = new ActionContext() {
            // The hit result itself is returned as the target position. The block-removal paths
            // pass the block position in its place, and the item path passes none.
            @Override public Object getTargetPosition() { return hitResult; }
            @Override public Object getHitResult() { return hitResult; }
            @Override public Object getHeldItem() { return null; }
            @Override public int getSelectedSlot() { return 0; }
            @Override public Object getFacing() { return null; }
            @Override public String getDimension() { return ""; }
        };
        // World and player travel as plain Object.
        return new ActionRequestImpl(type, world, player, ctx);
    }

    /**
     * Logs under source "mixin" at level "ERROR"; an exception with no message logs as "...failed:
     * null" through Java string concatenation.
     */
    @Unique
    private void forwardError(Exception e) {
        try {
            // The DiagnosticsService is looked up for each error, so a registry that throws or
            // returns null ends in the swallow below.
            DiagnosticsService diag = Bootstrap.getRegistry().get(DiagnosticsService.class);
            diag.log("mixin", "ERROR", "InteractionManager injection failed: " + e.getMessage());
        } catch (Exception e1) {
            // Swallow — error reporting itself failed
        }
    }

    @Unique
    private static final String INJECTION_REASON = "register interaction";
}
