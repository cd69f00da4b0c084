/*
 * Records one slot's index with its value before and as registered.
 */
package com.pridanix.core.registration;

public record SlotDelta(int slot, Object before, Object registered) {}
