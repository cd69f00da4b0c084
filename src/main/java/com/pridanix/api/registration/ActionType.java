package com.pridanix.api.registration;

/**
 * Enumeration of supported player-triggered actions.
 *
 * Playable Scope:
 * - BLOCK_PLACEMENT: Place a block
 * - BLOCK_REMOVAL: Break a block
 * - INVENTORY_CLICK: Click in inventory
 * - INVENTORY_DRAG: Drag items in inventory
 * - ENTITY_INTERACT: Interact with an entity
 * - COMBAT_HIT: Attack an entity
 * - DOOR_INTERACT: Open/close a door
 * - BUTTON_INTERACT: Press a button
 * - LEVER_INTERACT: Toggle a lever
 */
public enum ActionType {
    BLOCK_PLACEMENT,
    BLOCK_REMOVAL,
    INVENTORY_CLICK,
    INVENTORY_DRAG,
    /**
     * Covers non-attack use of an entity; attacks are COMBAT_HIT.
     */
    ENTITY_INTERACT,
    COMBAT_HIT,
    /**
     * Doors, buttons and levers each get their own type rather than one shared block-use type.
     */
    DOOR_INTERACT,
    BUTTON_INTERACT,
    LEVER_INTERACT
}
