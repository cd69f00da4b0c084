package com.pridanix.core.snapshot;

/**
 * Snapshot of a block state.
 *
 * <p>Stores the original block state along with its position, world reference,
 * and capture timestamp.
 *
 * <p>Platform-agnostic: uses {@code Object} for all Minecraft-specific types.
 */
public class BlockStateSnapshot {

    /**
     * pos and originalState are dereferenced in equals() and hashCode(), so null values there
     * throw NullPointerException.
     */
    private final Object pos;
    private final Object originalState;
    private final Object world;
    private final long captureTime;

    public BlockStateSnapshot(Object pos, Object originalState, Object world, long captureTime) {
        this.pos = pos;
        this.originalState = originalState;
        this.world = world;
        this.captureTime = captureTime;
    }

    /** Returns the block position where this snapshot was taken. */
    public Object getPos() {
        return pos;
    }

    /** Returns the original block state. */
    public Object getOriginalState() {
        return originalState;
    }

    /** Returns the world in which this position exists. */
    public Object getWorld() {
        return world;
    }

    /** Returns when this snapshot was captured. */
    public long getCaptureTime() {
        return captureTime;
    }

    /** Creates a new snapshot with the given original state. */
    public BlockStateSnapshot withOriginalState(Object newOriginalState) {
        // Returns a new instance; this one is unchanged.
        return new BlockStateSnapshot(pos, newOriginalState, world, captureTime);
    }

    /** Creates a new snapshot with a new capture time. */
    public BlockStateSnapshot withCaptureTime(long newCaptureTime) {
        return new BlockStateSnapshot(pos, originalState, world, newCaptureTime);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BlockStateSnapshot that)) return false;
        // The world is not part of equality, so the same position, state and time in two worlds
        // compare equal.
        return captureTime == that.captureTime &&
                pos.equals(that.pos) &&
                originalState.equals(that.originalState);
    }

    @Override
    public int hashCode() {
        int result = pos.hashCode();
        result = 31 * result + originalState.hashCode();
        // Folds the 64-bit time into 32 bits, as Long.hashCode does.
        result = 31 * result + (int) (captureTime ^ (captureTime >>> 32));
        return result;
    }
}
