package com.pridanix.mixin;

import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.network.NetworkAdapter;
import com.pridanix.api.registration.ReconciliationManager;
import com.pridanix.api.services.ServiceRegistry;
import com.pridanix.core.Bootstrap;

import net.minecraft.class_2596;
import net.minecraft.class_2626;
import net.minecraft.class_2649;
import net.minecraft.class_2663;
import net.minecraft.class_310;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin for ClientPlayNetworkHandler — forwards outgoing packets and incoming
 * server updates to the NetworkAdapter and the ReconciliationManager.
 *
 * All injections are cancellable=false (monitoring only).
 * Every injection is wrapped in try-catch — no exception reaches the runtime.
 */
@Mixin(class_634.class)
public class MixinClientPlayNetworkHandler {

    // ── Injection: outgoing packet ────────────────────────────────────

    @Inject(method = "method_52787", at = @At("HEAD"), cancellable = false)
    private void pridanix$onSendPacket(class_2596<?> packet, CallbackInfo ci) {
        // Only Exception is caught; an Error thrown by a service still propagates into the
        // handler.
        try {
            // Repeated on every packet because the registry may not be ready for the first ones;
            // until it is, both fields stay null and the hook does nothing.
            resolveDependencies();
            if (networkAdapter != null) {
                networkAdapter.onOutgoing(packet);
            }
        } catch (Exception e) {
            forwardError(e);
        }
    }

    // ── Injection: incoming server updates ────────────────────────────
    // Each handler first runs on the network thread, where the game hands the packet over to the
    // client thread and runs the handler again; only that second run is observed.

    @Inject(method = "method_11136", at = @At("HEAD"), cancellable = false)
    private void pridanix$onBlockUpdate(class_2626 packet, CallbackInfo ci) {
        observe(packet);
    }

    @Inject(method = "method_11148", at = @At("HEAD"), cancellable = false)
    private void pridanix$onEntityUpdate(class_2663 packet, CallbackInfo ci) {
        observe(packet);
    }

    @Inject(method = "method_11153", at = @At("HEAD"), cancellable = false)
    private void pridanix$onInventorySync(class_2649 packet, CallbackInfo ci) {
        observe(packet);
    }

    // ── Injection: disconnection ──────────────────────────────────────

    @Inject(method = "method_52781", at = @At("HEAD"), cancellable = false)
    private void pridanix$onDisconnect(CallbackInfo ci) {
        try {
            if (reconciliationManager != null) {
                reconciliationManager.reconcile();
            }
        } catch (Exception e) {
            forwardError(e);
        }
    }

    // ── Private fields ────────────────────────────────────────────────

    @Unique
    private ReconciliationManager reconciliationManager;

    @Unique
    private NetworkAdapter networkAdapter;

    // ── Private methods ───────────────────────────────────────────────

    @Unique
    private void observe(Object packet) {
        try {
            if (!class_310.method_1551().method_18854()) {
                return;
            }
            resolveDependencies();
            // Both calls share one try block, so if observeServerUpdate throws, onIncoming is
            // skipped for this packet.
            if (reconciliationManager != null) {
                reconciliationManager.observeServerUpdate(packet, null, 0L);
            }
            if (networkAdapter != null) {
                networkAdapter.onIncoming(packet);
            }
        } catch (Exception e) {
            forwardError(e);
        }
    }

    @Unique
    private void resolveDependencies() {
        // The registry is consulted only while a field is still null; once both are set, no
        // further lookups happen.
        if (reconciliationManager == null || networkAdapter == null) {
            try {
                ServiceRegistry reg = Bootstrap.getRegistry();
                // Each field is filled on its own, so a service found before a failure keeps its
                // value and only the missing one is retried on the next call.
                if (reconciliationManager == null) {
                    reconciliationManager = reg.get(ReconciliationManager.class);
                }
                if (networkAdapter == null) {
                    networkAdapter = reg.get(NetworkAdapter.class);
                }
            } catch (Exception e) {
                // Services may not be ready yet
            }
        }
    }

    @Unique
    private void forwardError(Exception e) {
        try {
            // The service is looked up per error; if the lookup fails or returns null, the
            // resulting exception is swallowed below.
            DiagnosticsService diag = Bootstrap.getRegistry().get(DiagnosticsService.class);
            // Only the message is kept; a null message prints as "null" and the stack trace is
            // lost.
            diag.log("mixin", "ERROR", "NetworkHandler injection failed: " + e.getMessage());
        } catch (Exception e1) {
            // Swallow — no safe path exists
        }
    }
}
