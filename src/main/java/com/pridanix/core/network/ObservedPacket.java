/*
 * Holds one observed packet as an immutable record: an ID, direction, wall-clock time, tick,
 * latency estimate, an optional transaction UUID, location strings, entity and block-position
 * objects, and a classification. Equality and hashing cover every field except the entity and
 * block position, so two records differing only in those objects are equal and hash alike.
 */
package com.pridanix.core.network;

import java.util.Objects;
import java.util.UUID;

public final class ObservedPacket {

    /**
     * Set by PacketObserver according to whether observeIncoming or observeOutgoing recorded the
     * packet.
     */
    public enum PacketDirection {
        INCOMING, OUTGOING
    }

    private final long packetId;
    private final PacketDirection direction;
    private final long timestamp;
    private final long tick;
    private final long estimatedLatency;
    private final UUID relatedTransaction;
    private final String world;
    private final String dimension;
    /**
     * Stored as given with no type check; PacketObserver passes null for these and for the
     * transaction, world and dimension, and 0 for the latency.
     */
    private final Object entity;
    private final Object blockPosition;
    private final PacketClassification classification;

    /**
     * Performs no validation: a null direction or classification and any numeric values are
     * accepted as given.
     */
    public ObservedPacket(
            final long packetId,
            final PacketDirection direction,
            final long timestamp,
            final long tick,
            final long estimatedLatency,
            final UUID relatedTransaction,
            final String world,
            final String dimension,
            final Object entity,
            final Object blockPosition,
            final PacketClassification classification
    ) {
        this.packetId = packetId;
        this.direction = direction;
        this.timestamp = timestamp;
        this.tick = tick;
        this.estimatedLatency = estimatedLatency;
        this.relatedTransaction = relatedTransaction;
        this.world = world;
        this.dimension = dimension;
        this.entity = entity;
        this.blockPosition = blockPosition;
        this.classification = classification;
    }

    public long getPacketId() {
        return packetId;
    }

    public PacketDirection getDirection() {
        return direction;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTick() {
        return tick;
    }

    public long getEstimatedLatency() {
        return estimatedLatency;
    }

    public UUID getRelatedTransaction() {
        return relatedTransaction;
    }

    public String getWorld() {
        return world;
    }

    public String getDimension() {
        return dimension;
    }

    public Object getEntity() {
        return entity;
    }

    public Object getBlockPosition() {
        return blockPosition;
    }

    public PacketClassification getClassification() {
        return classification;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // The type pattern both checks and casts; a null argument fails the instanceof test and
        // returns false.
        if (!(o instanceof ObservedPacket that)) {
            return false;
        }
        // Enum fields compare by identity; nullable references go through Objects.equals, so two
        // nulls count as equal.
        return packetId == that.packetId
                && timestamp == that.timestamp
                && tick == that.tick
                && estimatedLatency == that.estimatedLatency
                && direction == that.direction
                && Objects.equals(relatedTransaction, that.relatedTransaction)
                && Objects.equals(world, that.world)
                && Objects.equals(dimension, that.dimension)
                && classification == that.classification;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal records always produce the same
        // hash.
        return Objects.hash(packetId, direction, timestamp, tick, estimatedLatency, relatedTransaction, world, dimension, classification);
    }
}
