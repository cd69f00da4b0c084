/*
 * Decides whether a packet is captured and extracts its transaction id and position.
 */
package com.pridanix.api.version;

public interface PacketAdapter
{
    boolean shouldCapture(Object packet);
    Object extractTransactionId(Object packet);
    Object extractPosition(Object packet);
}
