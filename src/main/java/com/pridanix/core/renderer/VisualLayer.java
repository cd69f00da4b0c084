package com.pridanix.core.renderer;

/**
 * Enumeration of lightweight immutable visual layers for front-end rendering.
 * Used to specify which type of optimistic visual state should be rendered.
 */
public enum VisualLayer {

    TEMPORARY_BLOCKS(0),
    TEMPORARY_ENTITIES(1),
    INVENTORY_OVERLAYS(2),
    ROLLBACK_EFFECTS(3),
    DEBUG_OVERLAYS(4);

    private final int index;

    VisualLayer(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Matches on the declared index, not the ordinal; an unknown index such as 9 falls back to
     * TEMPORARY_BLOCKS.
     */
    public static VisualLayer fromIndex(int index) {
        for (VisualLayer layer : values()) {
            if (layer.index == index) {
                return layer;
            }
        }
        return TEMPORARY_BLOCKS;
    }
}
