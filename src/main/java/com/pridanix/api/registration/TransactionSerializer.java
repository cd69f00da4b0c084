/*
 * Converts transactions to and from bytes; deserialize also takes the caller's expected
 * TransactionState.
 */
package com.pridanix.api.registration;

/**
 * Serializes and deserializes transactions.
 */
public interface TransactionSerializer {
    byte[] serialize(ActionTransaction transaction);
    ActionTransaction deserialize(byte[] data, TransactionState expectedState);
    String getFormatName();
}
