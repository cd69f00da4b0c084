/*
 * Contract for sorting packets into RegistrationClass values, with supports as a separate
 * capability check.
 */
package com.pridanix.api.network;

public interface PacketClassifier {
    RegistrationClass classify(Object packet);
    boolean supports(Object packet);
}
