/*
 * Lists the ten kinds a packet can be tagged with when PacketObserver records it.
 */
package com.pridanix.core.network;

public enum PacketClassification {
    BLOCK_INTERACTION,
    ENTITY_INTERACTION,
    INVENTORY_CLICK,
    MOVEMENT,
    GUI_INTERACTION,
    BLOCK_UPDATE,
    ENTITY_UPDATE,
    INVENTORY_SYNC,
    CHUNK_UPDATE,
    DISCONNECT
}
