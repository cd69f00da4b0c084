package com.pridanix.api.network;

/**
 * Hook points for network-layer processing.
 */
public interface NetworkAdapter {
    void onOutgoing(Object packet);
    void onIncoming(Object packet);
    /**
     * Returns whether this packet should enter registration handling.
     */
    boolean shouldRegister(Object packet);
}
