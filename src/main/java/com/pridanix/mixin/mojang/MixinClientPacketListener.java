package com.pridanix.mixin.mojang;

import com.pridanix.api.registration.ReconciliationManager;
import com.pridanix.core.Bootstrap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures server correction packets for reconciliation.
 * Target: {@code net.minecraft.client.multiplayer.ClientPacketListener#handleBlockUpdate}
 *         {@code net.minecraft.client.multiplayer.ClientPacketListener#handleEntityEvent}
 *         {@code net.minecraft.client.multiplayer.ClientPacketListener#handleContainerContent}
 *
 * <p>Captured events: server block updates, entity events, inventory resync
 * <p>Injection: {@code @Inject} at HEAD
 *
 * <p><b>Data Captured:</b>
 * <ul>
 *   <li>Server block state corrections</li>
 *   <li>Entity events</li>
 *   <li>Full container content resync</li>
 * </ul>
 *
 * <p><b>Risks:</b> High frequency on lag; mapping changes between versions in packet handlers
 *
 * <p><b>Fallback:</b> Multiple injection points provide redundancy;
 * if one path changes, others still capture relevant data.
 */
@Mixin(ClientPacketListener.class)
public class MixinClientPacketListener {

    @Unique
    private ReconciliationManager reconciliationManager;

    // =========================================================================
    // Block Update
    // =========================================================================

    @Inject(
        method = "handleBlockUpdate",
        at = @At("HEAD"),
        cancellable = false,
        require = 0
    )
    private void pridanix$onBlockUpdate(ClientboundBlockUpdatePacket packet, CallbackInfo ci) {
        // All three handlers run at HEAD, so the manager sees each packet before vanilla applies
        // it. HEAD comes first on the network thread, before the packet is handed over to the game
        // thread and handled again there; observe only takes that second run.
        observe(packet);
    }

    // =========================================================================
    // Entity Update
    // =========================================================================

    @Inject(
        method = "handleEntityEvent",
        at = @At("HEAD"),
        cancellable = false,
        require = 0
    )
    private void pridanix$onEntityUpdate(ClientboundEntityEventPacket packet, CallbackInfo ci) {
        // Entity events go through the same observe path as block updates.
        observe(packet);
    }

    // =========================================================================
    // Inventory Sync
    // =========================================================================

    @Inject(
        method = "handleContainerContent",
        at = @At("HEAD"),
        cancellable = false,
        require = 0
    )
    private void pridanix$onInventorySync(ClientboundContainerSetContentPacket packet, CallbackInfo ci) {
        // Full container resyncs go through the same observe path.
        observe(packet);
    }

    // =========================================================================
    // Disconnect
    // =========================================================================

    /**
     * Reconciles pending state when the connection closes.
     * Target: {@code net.minecraft.client.multiplayer.ClientPacketListener#close()}
     */
    @Inject(
        method = "close",
        at = @At("HEAD"),
        cancellable = false,
        require = 0
    )
    private void pridanix$onDisconnect(CallbackInfo ci) {
        // Exceptions are swallowed so that close always runs to completion.
        try {
            // Only observe sets the manager. A listener closed before any packet was observed
            // therefore reconciles nothing.
            if (reconciliationManager != null) {
                reconciliationManager.reconcile();
            }
        } catch (Exception e) {
            // Silent failure for injector safety
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    @Unique
    private void observe(Object packet) {
        // Exceptions are swallowed so that packet handling always continues.
        try {
            if (!Minecraft.getInstance().isSameThread()) {
                return;
            }
            if (reconciliationManager == null) {
                // The manager is looked up on the first packet and cached. If the lookup returns
                // null, it is retried on the next packet.
                reconciliationManager = Bootstrap.getRegistry().get(ReconciliationManager.class);
            }
            if (reconciliationManager != null) {
                // The raw packet is passed with null as the second argument and 0L as the third.
                reconciliationManager.observeServerUpdate(packet, null, 0L);
            }
        } catch (Exception e) {
            // Silent failure for injector safety
        }
    }
}
