package com.pridanix.api.registration;

import com.pridanix.api.config.ConfigService;
import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.events.EventBus;
import com.pridanix.api.extension.SnapshotProvider;
import com.pridanix.api.network.PacketClassifier;

/**
 * PridaNixProvider exposes an extension Provider interface.
 * It interacts with abstractions (RegistrationRule, PacketClassifier, etc.)
 * rather than raw Minecraft classes.
 */
public interface PridaNixProvider {
    String getProviderId();
    void onInitialize(EventBus eventBus, ConfigService configService, DiagnosticsService diagnosticsService);
    void onEngineStart();
    void onEngineStop();
    void onTick();

    /**
     * Registration hooks default to no-ops, so providers override only the ones they use.
     */
    default void onRegistrationRuleRegister(RegistrationRule rule) {}
    default void onPacketClassifierRegister(PacketClassifier classifier) {}
    default void onSnapshotProviderRegister(SnapshotProvider provider) {}

    /**
     * Returns zero unless overridden; a provider that must be ordered against others overrides
     * this.
     */
    default int getPriority() {
        return 0;
    }
}
