/*
 * Reads and writes the item stack in a numbered slot of an inventory.
 */
package com.pridanix.api.version;

public interface InventoryAdapter
{
    Object getSlot(Object inventory, int slot);
    void setSlot(Object inventory, int slot, Object stack);
}
