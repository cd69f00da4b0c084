/*
 * Immutable record describing one packet type, with every field a string except the
 * registration-relevant flag.
 */
package com.pridanix.api.network;

public record PacketMetadata(
        String packetId,
        String direction,
        boolean registrationRelevant,
        String subsystem,
        String versionSupport,
        String reconciliationStrategy
) {
}
