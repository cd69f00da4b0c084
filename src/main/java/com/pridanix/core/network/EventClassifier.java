/*
 * Maps packet objects to categories along two independent paths, deciding mostly by substrings of
 * the packet's simple class name. classify(Object) returns a RegistrationClass by checking a
 * per-class cache, then a per-name cache, then any registered custom classifiers, and finally
 * built-in name rules; the result is cached under both keys. classify(Object, direction) returns a
 * PacketClassification that is cached per direction and name and counted on every call.
 * getMetadata builds a per-name description from the exact-name sets and caches it. Because all
 * caches are permanent, a result is fixed once first computed.
 */
package com.pridanix.core.network;

import com.pridanix.api.network.PacketClassifier;
import com.pridanix.api.network.PacketMetadata;
import com.pridanix.api.network.RegistrationClass;
import com.pridanix.api.version.VersionAdapter;
import com.pridanix.core.Bootstrap;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.LongAdder;

/**
 * Classifies packets, caches classification results, and keeps per-classification counters.
 */
public final class EventClassifier implements PacketClassifier {

    /**
     * getMetadata tests these exact simple names to set direction and relevance, while the
     * classification methods use substring tests instead.
     */
    private static final Set<String> REGISTRATION_REQUESTS = Set.of(
            "PlayerInteractBlock", "PlayerInteractItem", "PlayerAction",
            "InteractEntity", "AttackEntity", "ClickSlot",
            "CreativeInventoryAction", "CloseHandledScreen",
            "ButtonClick", "RenameItem", "SelectTrade"
    );

    private static final Set<String> AUTHORITATIVE_RESPONSES = Set.of(
            "BlockUpdate", "BlockEvent", "BlockBreakingProgress", "MultiBlockChange",
            "EntityTrackerUpdate", "EntityStatus", "EntityVelocityUpdate", "EntityPosition",
            "Inventory", "ScreenHandlerSlotUpdate", "SetSlot", "ContainerSync"
    );

    private static final Set<String> IGNORED = Set.of(
            "KeepAlive", "Ping", "Statistics", "PlayerList",
            "WorldTime", "Weather", "Difficulty", "GameState"
    );

    /**
     * Filled with one counter per enum constant at construction, so getClassificationCounts also
     * reports types that were never seen, with a count of zero.
     */
    private final Map<PacketClassification, LongAdder> classificationCounts = new ConcurrentHashMap<>();
    private final List<PacketClassifier> customClassifiers = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, RegistrationClass> classificationCache = new ConcurrentHashMap<>();
    /**
     * Keyed only by simple name, so a different class with the same simple name receives the
     * result already cached for the first class.
     */
    private final Map<String, RegistrationClass> packetNameCache = new ConcurrentHashMap<>();
    private final Map<String, PacketMetadata> metadataCache = new ConcurrentHashMap<>();
    /**
     * Keys join the direction name and the simple name, for example "OUTGOING:ClickSlot", so the
     * same class can be cached separately for each direction.
     */
    private final Map<String, PacketClassification> directionCache = new ConcurrentHashMap<>();

    public EventClassifier() {
        for (PacketClassification type : PacketClassification.values()) {
            classificationCounts.put(type, new LongAdder());
        }
    }

    @Override
    public RegistrationClass classify(Object packet) {
        // A null packet is answered without touching any cache.
        if (packet == null) {
            return RegistrationClass.NON_REGISTERABLE;
        }

        Class<?> packetClass = packet.getClass();
        RegistrationClass cached = classificationCache.get(packetClass);
        if (cached != null) {
            return cached;
        }

        String name = packetClass.getSimpleName();
        RegistrationClass nameCached = packetNameCache.get(name);
        if (nameCached != null) {
            return nameCached;
        }

        // Custom classifiers run in registration order. A null result or a thrown exception moves
        // on to the next classifier, and the first non-null result wins and is cached.
        for (PacketClassifier classifier : customClassifiers) {
            try {
                if (classifier.supports(packet)) {
                    RegistrationClass result = classifier.classify(packet);
                    if (result != null) {
                        classificationCache.put(packetClass, result);
                        packetNameCache.put(name, result);
                        return result;
                    }
                }
            } catch (Exception e) {
                // Swallow classifier exceptions and continue with others
            }
        }

        // The built-in result is cached too, so later calls for this class or name never reach
        // custom classifiers, including ones registered afterwards; unregistering a classifier
        // does not clear the caches either.
        RegistrationClass result = classifyInternal(packet, name);
        classificationCache.put(packetClass, result);
        packetNameCache.put(name, result);
        return result;
    }

    @Override
    public boolean supports(Object packet) {
        return packet != null;
    }

    public void registerClassifier(PacketClassifier classifier) {
        // Refusing this instance prevents classify from calling itself through the
        // custom-classifier loop without end.
        if (classifier != null && classifier != this) {
            customClassifiers.add(classifier);
        }
    }

    public void unregisterClassifier(PacketClassifier classifier) {
        customClassifiers.remove(classifier);
    }

    /**
     * A null packet maps to MOVEMENT when outgoing and to DISCONNECT otherwise, and returns before
     * the counters are updated. A non-null packet needs a non-null direction, because its name
     * forms the cache key.
     */
    public PacketClassification classify(Object packet, ObservedPacket.PacketDirection dir) {
        if (packet == null) {
            return dir == ObservedPacket.PacketDirection.OUTGOING
                    ? PacketClassification.MOVEMENT
                    : PacketClassification.DISCONNECT;
        }

        String name = packet.getClass().getSimpleName();
        PacketClassification cached = directionCache.get(dir.name() + ":" + name);
        if (cached != null) {
            // Cache hits are counted as well, so the counters reflect every call rather than only
            // distinct packet names.
            return recordAndReturn(cached);
        }

        PacketClassification result = classifyDirectional(packet, name, dir);
        directionCache.put(dir.name() + ":" + name, result);
        return recordAndReturn(result);
    }

    public PacketMetadata getMetadata(Object packet) {
        if (packet == null) {
            return null;
        }

        String name = packet.getClass().getSimpleName();
        PacketMetadata cached = metadataCache.get(name);
        if (cached != null) {
            return cached;
        }

        // The initial value is always overwritten by one of the three branches below.
        String dir = "unknown";
        if (REGISTRATION_REQUESTS.contains(name)) {
            dir = "outgoing";
        } else if (AUTHORITATIVE_RESPONSES.contains(name)) {
            dir = "incoming";
        } else {
            dir = "ignored";
        }

        // True exactly when the direction above is "outgoing" or "incoming", which also selects
        // the snapshot_compare strategy.
        boolean relevant = REGISTRATION_REQUESTS.contains(name)
                || AUTHORITATIVE_RESPONSES.contains(name);

        String subsystem = resolveSubsystem(name);
        // This registry lookup runs once per name, because the finished metadata is cached below.
        String versionSupport = resolveVersionSupport(name);
        String reconStrategy = relevant ? "snapshot_compare" : "none";

        PacketMetadata meta = new PacketMetadata(
                name, dir, relevant, subsystem, versionSupport, reconStrategy
        );
        metadataCache.put(name, meta);
        return meta;
    }

    public boolean isSupported(PacketClassification type) {
        return type != null;
    }

    /**
     * Returns a new map of sums taken at call time, so later classifications do not change it.
     */
    public Map<PacketClassification, Long> getClassificationCounts() {
        Map<PacketClassification, Long> result = new ConcurrentHashMap<>();
        for (Map.Entry<PacketClassification, LongAdder> entry : classificationCounts.entrySet()) {
            result.put(entry.getKey(), entry.getValue().sum());
        }
        return result;
    }

    /**
     * Checks run in order and the first match wins. Outgoing names that match no rule fall back to
     * MOVEMENT, and any other direction that matches no rule falls back to BLOCK_UPDATE; for
     * example, an incoming "MultiBlockChange" is BLOCK_UPDATE, and an outgoing
     * "CreativeInventoryAction" is INVENTORY_CLICK.
     */
    private PacketClassification classifyDirectional(Object packet, String name, ObservedPacket.PacketDirection dir) {
        if (dir == ObservedPacket.PacketDirection.OUTGOING) {
            if (name.contains("PlayerInteract") || name.contains("PlayerAction")) {
                return PacketClassification.BLOCK_INTERACTION;
            }
            if (name.contains("InteractEntity") || name.contains("AttackEntity")) {
                return PacketClassification.ENTITY_INTERACTION;
            }
            if (name.contains("ClickSlot") || name.contains("CreativeInventory")) {
                return PacketClassification.INVENTORY_CLICK;
            }
            if (name.contains("PlayerMove") || name.contains("VehicleMove")) {
                return PacketClassification.MOVEMENT;
            }
            if (name.contains("CloseHandledScreen") || name.contains("ButtonClick")
                    || name.contains("RenameItem") || name.contains("SelectTrade")) {
                return PacketClassification.GUI_INTERACTION;
            }
            return PacketClassification.MOVEMENT;
        }

        if (name.contains("BlockUpdate") || name.contains("BlockEvent")
                || name.contains("BlockBreakingProgress") || name.contains("MultiBlockChange")) {
            return PacketClassification.BLOCK_UPDATE;
        }
        if (name.contains("EntityTrackerUpdate") || name.contains("EntityStatus")
                || name.contains("EntityVelocityUpdate") || name.contains("EntityPosition")) {
            return PacketClassification.ENTITY_UPDATE;
        }
        if (name.contains("Inventory") || name.contains("ScreenHandlerSlotUpdate")
                || name.contains("SetSlot") || name.contains("ContainerSync")) {
            return PacketClassification.INVENTORY_SYNC;
        }
        if (name.contains("ChunkDelta") || name.contains("ChunkData")
                || name.contains("LightUpdate") || name.contains("MapUpdate")) {
            return PacketClassification.CHUNK_UPDATE;
        }
        if (name.contains("Disconnect") || name.contains("GameJoin")) {
            return PacketClassification.DISCONNECT;
        }
        return PacketClassification.BLOCK_UPDATE;
    }

    /**
     * "PlayerInteractBlock" contains "PlayerInteract" and is REGISTERABLE. "MultiBlockChange"
     * contains none of the listed fragments and is NON_REGISTERABLE.
     */
    private RegistrationClass classifyInternal(Object packet, String name) {
        if (name.contains("PlayerInteract") || name.contains("PlayerAction")
                || name.contains("ClickSlot") || name.contains("InteractEntity")) {
            return RegistrationClass.REGISTERABLE;
        }
        if (name.contains("BlockUpdate") || name.contains("EntityPosition")
                || name.contains("SetSlot") || name.contains("ContainerSync")) {
            return RegistrationClass.CONDITIONALLY_REGISTERABLE;
        }
        return RegistrationClass.NON_REGISTERABLE;
    }

    /**
     * Order matters: "Block" is tested first, so "PlayerInteractBlock" gives block, "AttackEntity"
     * gives entity, "ScreenHandlerSlotUpdate" gives inventory and "SelectTrade" gives gui.
     */
    private String resolveSubsystem(String name) {
        if (name.contains("Block") || name.contains("PlayerAction")) {
            return "block";
        }
        if (name.contains("Entity") || name.contains("Attack")) {
            return "entity";
        }
        if (name.contains("Slot") || name.contains("Inventory") || name.contains("Creative")) {
            return "inventory";
        }
        if (name.contains("CloseHandled") || name.contains("Button")
                || name.contains("Rename") || name.contains("Select")) {
            return "gui";
        }
        return "unknown";
    }

    /**
     * Any exception from the registry, or a missing adapter, falls back to the fixed string
     * returned below.
     */
    private String resolveVersionSupport(String name) {
        VersionAdapter adapter = null;
        try {
            adapter = Bootstrap.getRegistry().get(VersionAdapter.class);
        } catch (Exception e) {
            // Swallow: fall back to the default version below
        }
        return adapter != null ? adapter.getSupportedVersion() : "1.21";
    }

    /**
     * The counter lookup finds an entry for every enum constant, since the constructor pre-fills
     * the map.
     */
    private PacketClassification recordAndReturn(PacketClassification type) {
        LongAdder counter = classificationCounts.get(type);
        if (counter != null) {
            counter.increment();
        }
        return type;
    }
}
