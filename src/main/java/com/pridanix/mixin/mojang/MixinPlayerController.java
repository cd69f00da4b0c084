/*
 * Hooks four MultiPlayerGameMode methods at HEAD to turn client interactions into registration
 * requests: block placement through useItemOn, item use through useItem, and block breaking
 * through startDestroyBlock and destroyBlock. Each hook fetches the RegistrationEngine from the
 * Bootstrap registry and does nothing unless the engine is present and running. Otherwise it
 * builds an ActionRequest with createRequest and hands it to engine.register. The hooks never
 * cancel or change the vanilla call. Exceptions are caught and passed to reportError, which logs a
 * warning through DiagnosticsService if one is registered.
 */
package com.pridanix.mixin.mojang;

import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.registration.ActionContext;
import com.pridanix.api.registration.ActionRequest;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.RegistrationEngine;
import com.pridanix.core.Bootstrap;
import com.pridanix.core.registration.ActionRequestImpl;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Consolidated player interaction injector.
 * Captures user-initiated interactions with blocks and items.
 * Target: {@code net.minecraft.client.multiplayer.MultiPlayerGameMode}
 *
 * <p>Captured events: block break/place, item use
 * <p>Injection: {@code @Inject} at HEAD
 *
 * <p><b>Data Captured:</b>
 * <ul>
 *   <li>Block break requests (startDestroyBlock, destroyBlock)</li>
 *   <li>Block placement requests (useItemOn)</li>
 *   <li>Item use requests (useItem)</li>
 * </ul>
 *
 * <p><b>Risks:</b> High frequency actions
 *
 * <p><b>Fallback:</b> Multiple injection points ensure capture even if one target
 * method fails. If method signature changes, fails silently with require=0
 */
@Mixin(MultiPlayerGameMode.class)
public class MixinPlayerController {

    // =========================================================================
    // Block Interactions
    // =========================================================================

    /**
     * Block placement capture.
     * Target: {@code MultiPlayerGameMode#useItemOn(LocalPlayer, InteractionHand, BlockHitResult)}
     */
    @Inject(
        method = "useItemOn",
        at = @At("HEAD"),
        cancellable = false,
        require = 0
    )
    private void pridanix$onUseItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hitResult,
                                    CallbackInfoReturnable<InteractionResult> cir) {
        // Everything sits inside the try, so a failure in PridaNix code is logged rather than
        // propagated into the vanilla method.
        try {
            RegistrationEngine engine = getRegistrationEngine();
            // A missing engine and a stopped engine are treated alike: the interaction goes
            // through untouched and nothing is recorded.
            if (engine == null || !engine.isRunning()) return;

            // The BlockHitResult becomes the request target, so the context reports it as both the
            // target position and the hit result.
            ActionRequest request = createRequest(ActionType.BLOCK_PLACEMENT, player, hitResult, hand);
            engine.register(request);
        } catch (Exception e) {
            reportError(e);
        }
    }

    // =========================================================================
    // Item Interactions
    // =========================================================================

    /**
     * Entity interaction / general item use capture.
     * Target: {@code MultiPlayerGameMode#useItem(Player, InteractionHand)}
     */
    @Inject(
        method = "useItem",
        at = @At("HEAD"),
        cancellable = false,
        require = 0
    )
    private void pridanix$onUseItem(Player player, InteractionHand hand,
                                   CallbackInfoReturnable<InteractionResult> cir) {
        try {
            RegistrationEngine engine = getRegistrationEngine();
            if (engine == null || !engine.isRunning()) return;

            // Plain item use has no known target, so both target getters in the context return
            // null.
            ActionRequest request = createRequest(ActionType.ENTITY_INTERACT, player, null, hand);
            engine.register(request);
        } catch (Exception e) {
            reportError(e);
        }
    }

    // =========================================================================
    // Break Block Start
    // =========================================================================

    /**
     * Block break action capture.
     * Target: {@code MultiPlayerGameMode#startDestroyBlock(BlockPos, Direction)}
     * Note: startDestroyBlock returns boolean (success/failure), not InteractionResult
     */
    @Inject(
        method = "startDestroyBlock",
        at = @At("HEAD"),
        cancellable = false,
        require = 0
    )
    private void pridanix$onStartDestroyBlock(BlockPos pos, Direction direction,
                                             CallbackInfoReturnable<Boolean> cir) {
        try {
            RegistrationEngine engine = getRegistrationEngine();
            if (engine == null || !engine.isRunning()) return;

            // This method has no player parameter, so the request carries null for the player and
            // the BlockPos as its target.
            ActionRequest request = createRequest(ActionType.BLOCK_REMOVAL, null, pos, null);
            engine.register(request);
        } catch (Exception e) {
            reportError(e);
        }
    }

    // =========================================================================
    // Destroy Block
    // =========================================================================

    /**
     * Actual block destruction capture.
     * Target: {@code MultiPlayerGameMode#destroyBlock(BlockPos)}
     * Note: destroyBlock returns boolean (success/failure), not InteractionResult
     */
    @Inject(
        method = "destroyBlock",
        at = @At("HEAD"),
        cancellable = false,
        require = 0
    )
    private void pridanix$onDestroyBlock(BlockPos pos,
                                        CallbackInfoReturnable<Boolean> cir) {
        try {
            RegistrationEngine engine = getRegistrationEngine();
            if (engine == null || !engine.isRunning()) return;

            // Same request type and shape as startDestroyBlock, so a break that runs through both
            // methods is registered twice.
            ActionRequest request = createRequest(ActionType.BLOCK_REMOVAL, null, pos, null);
            engine.register(request);
        } catch (Exception e) {
            reportError(e);
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private RegistrationEngine getRegistrationEngine() {
        // Any exception from the registry lookup is turned into null, which the hooks treat the
        // same as an absent engine.
        try {
            return Bootstrap.getRegistry().get(RegistrationEngine.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Wraps the values in an anonymous ActionContext that captures player and target. The target
     * is untyped: a BlockHitResult from useItemOn, a BlockPos from the break hooks, or null from
     * useItem, so consumers must check its type.
     */
    private ActionRequest createRequest(ActionType type, Object player, Object target, Object hand) {
        try {
            ActionContext ctx = new ActionContext() {
                @Override
                public Object getTargetPosition() {
                    // Position and hit result return the same object. For useItemOn,
                    // getTargetPosition yields the BlockHitResult; for the break hooks,
                    // getHitResult yields a BlockPos.
                    return target;
                }

                @Override
                public Object getHitResult() {
                    return target;
                }

                @Override
                public Object getHeldItem() {
                    return null;
                }

                @Override
                public int getSelectedSlot() {
                    // -1 marks that no slot is known for these interactions.
                    return -1;
                }

                @Override
                public Object getFacing() {
                    return null;
                }

                @Override
                public String getDimension() {
                    // The dimension is always reported as the empty string, never as null.
                    return "";
                }
            };
            // The same player object fills both player arguments, and it is null for the two break
            // hooks.
            return new ActionRequestImpl(type, player, player, ctx);
        } catch (Exception e) {
            // Returns null instead of throwing if building the request fails.
            return null;
        }
    }

    /**
     * Looks up DiagnosticsService on each call and logs at WARN with the exception message, which
     * reads "null" for an exception that has no message.
     */
    private void reportError(Exception e) {
        try {
            DiagnosticsService ds = Bootstrap.getRegistry().get(DiagnosticsService.class);
            // With no diagnostics service registered, the error is dropped silently.
            if (ds != null) {
                ds.log("MixinPlayerController", "WARN", "Registration hook failed: " + e.getMessage());
            }
        } catch (Exception ignored) {
            // Diagnostics itself failed — nothing to do
        }
    }
}
