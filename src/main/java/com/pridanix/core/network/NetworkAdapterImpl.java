/*
 * Bridges packet events to registration and reconciliation: outgoing packets that pass a
 * class-name test trigger a registration call, and every incoming packet is passed to the
 * reconciliation manager as a server update.
 */
package com.pridanix.core.network;

import com.pridanix.api.network.NetworkAdapter;
import com.pridanix.api.registration.ActionRequest;
import com.pridanix.api.registration.ReconciliationManager;
import com.pridanix.api.registration.RegistrationEngine;

public class NetworkAdapterImpl implements NetworkAdapter {

    private final RegistrationEngine registrationEngine;
    private final ReconciliationManager reconciliationManager;

    public NetworkAdapterImpl(final RegistrationEngine registrationEngine, final ReconciliationManager reconciliationManager) {
        this.registrationEngine = registrationEngine;
        this.reconciliationManager = reconciliationManager;
    }

    @Override
    public void onOutgoing(final Object packet) {
        if (shouldRegister(packet)) {
            registrationEngine.register((ActionRequest) null);
        }
    }

    @Override
    public void onIncoming(final Object packet) {
        reconciliationManager.observeServerUpdate(packet, null, 0L);
    }

    @Override
    public boolean shouldRegister(final Object packet) {
        // Matches on the simple class name, so a class named PlayerC2SMove passes, an anonymous
        // class has an empty simple name and fails, and a null packet throws NullPointerException.
        String packetClass = packet.getClass().getSimpleName();
        return packetClass.contains("C2S") || packetClass.contains("S2C");
    }
}
