/*
 * Contract for predicting screen changes: the register methods record screen opens, slot clicks,
 * recipe choices and creative-mode slot actions. createSnapshot and restoreSnapshot capture and
 * put back GUI state as a GuiSnapshot. The onServerScreenOpen and onContainerClose methods take
 * the server's own screen events.
 */
package com.pridanix.api.registration;

import java.util.Map;
import java.util.UUID;

/**
 * Predictive operations layer for screen states.
 */
public interface GuiRegistrationSystem {
    UUID registerScreenOpen(Object packet);
    void registerSlotClick(int windowId, int slotIndex, Object clickPacket);
    void registerRecipeSelect(Object packet);
    void registerCreativeInventoryAction(int slot, Object itemStack);
    
    boolean isScreenSupported(Object handledScreen);
    GuiSnapshot createSnapshot();
    void restoreSnapshot(GuiSnapshot snapshot);
    void closeRegisteredScreen();
    
    void onServerScreenOpen(Object packet);
    void onContainerClose();

    enum ScreenType {
        CHEST,
        BARREL,
        HOPPER,
        FURNACE,
        CRAFTING_TABLE,
        ANVIL,
        PLAYER_INVENTORY
    }

    /**
     * Snapshot tied to one transaction id; modifiedSlots maps a slot index to that slot's saved
     * value.
     */
    record GuiSnapshot(
            UUID transactionId,
            Object currentScreen,
            Object cursorStack,
            Map<Integer, Object> modifiedSlots,
            Object selectedRecipe
    ) {}
}
