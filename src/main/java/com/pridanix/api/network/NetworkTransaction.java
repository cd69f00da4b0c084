/*
 * Immutable record tying a packet to a transaction id, tick, player and state string.
 */
package com.pridanix.api.network;

public record NetworkTransaction(
        long transactionId,
        Object packet,
        long tick,
        String player,
        String state
) {
}
