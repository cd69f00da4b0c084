/*
 * Keeps optimistic client-side state in one map per RegistryDomain, keyed by operation id, and
 * also mirrors richer per-domain records into six sub-registries. An operation is registered as
 * OPTIMISTIC, then either confirm (tag only, snapshot released) or rollback (snapshot restored,
 * entry removed at once) ends it. Confirmed, rolled-back and expired entries stay in the maps
 * until cleanup, driven by onTick, removes them under a shared per-call budget. Lifecycle hooks
 * for disconnect, dimension change and chunk unload clear or tag entries wholesale. Atomic
 * counters track active, peak, confirm, rollback and an estimated memory total, which
 * getStatistics reads.
 */
package com.pridanix.core.reconciliation;

import com.pridanix.api.events.EventBus;
import com.pridanix.api.registration.RendererBridge;
import com.pridanix.api.registration.RollbackEngine;
import com.pridanix.api.registration.SnapshotManager;
import com.pridanix.api.registration.StateRegistry;
import com.pridanix.core.registry.BlockRegistry;
import com.pridanix.core.registry.ConfirmationState;
import com.pridanix.core.registry.DebugRegistry;
import com.pridanix.core.registry.EffectRegistry;
import com.pridanix.core.registry.EntityRegistry;
import com.pridanix.core.registry.GuiRegistry;
import com.pridanix.core.registry.InventoryRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 主注册表 — 多域分离 + 统计监控.
 *
 * <p>核心功能:
 * <ul>
 *   <li>register: 注册乐观状态</li>
 *   <li>lookup: 查询注册状态</li>
 *   <li>confirm: 标记确认 → 释放快照</li>
 *   <li>rollback: 恢复快照 → 移除</li>
 *   <li>cleanup: 批量清理已确认/已回滚/已过期条目</li>
 *   <li>onDisconnect: 断线时清理所有状态</li>
 *   <li>onDimensionChange: 维度切换时清理</li>
 * </ul>
 *
 * <p>多域子注册表: Block/Entity/Inventory/GUI/Effect/Debug
 */
public class StateRegistryImpl implements StateRegistry {

    /**
     * Holds one concurrent map per domain, all created up front. Lookups by id scan these maps in
     * enum declaration order and stop at the first hit, so an id registered in two domains
     * resolves to the earlier domain.
     */
    private final EnumMap<RegistryDomain, ConcurrentHashMap<UUID, RegistryEntry>> domains;
    private final SnapshotManager snapshotManager;
    private final RollbackEngine rollbackEngine;
    private final EventBus eventBus;
    private final RendererBridge rendererBridge;

    // 统计字段
    private final AtomicInteger activeCount = new AtomicInteger(0);
    /**
     * Highest activeCount seen so far. It is raised only inside register and is not reset by
     * onDisconnect.
     */
    private final AtomicInteger peakCount = new AtomicInteger(0);
    /**
     * Running sum of estimateEntrySize results. Since that helper returns 64 for any entry, the
     * total equals 64 times the live entries the counters know about.
     */
    private final AtomicLong memoryEstimate = new AtomicLong(0);
    private final AtomicInteger confirmCount = new AtomicInteger(0);
    private final AtomicInteger rollbackCount = new AtomicInteger(0);

    // 子注册表
    private final BlockRegistry blockRegistry;
    private final EntityRegistry entityRegistry;
    private final InventoryRegistry inventoryRegistry;
    private final GuiRegistry guiRegistry;
    private final EffectRegistry effectRegistry;
    private final DebugRegistry debugRegistry;

    /**
     * Delegates with a null RendererBridge.
     */
    public StateRegistryImpl(SnapshotManager snapshotManager, RollbackEngine rollbackEngine,
                              EventBus eventBus) {
        this(snapshotManager, rollbackEngine, eventBus, null);
    }

    /**
     * Fills domains with an empty map for every RegistryDomain value, so register can call put on
     * the result of domains.get without a null check.
     */
    public StateRegistryImpl(SnapshotManager snapshotManager, RollbackEngine rollbackEngine,
                              EventBus eventBus, RendererBridge rendererBridge) {
        this.domains = new EnumMap<>(RegistryDomain.class);
        for (RegistryDomain d : RegistryDomain.values()) {
            domains.put(d, new ConcurrentHashMap<>());
        }
        this.snapshotManager = snapshotManager;
        this.rollbackEngine = rollbackEngine;
        this.eventBus = eventBus;
        this.rendererBridge = rendererBridge;
        this.blockRegistry = new BlockRegistry();
        this.entityRegistry = new EntityRegistry();
        this.inventoryRegistry = new InventoryRegistry();
        this.guiRegistry = new GuiRegistry();
        this.effectRegistry = new EffectRegistry();
        this.debugRegistry = new DebugRegistry();
    }

    // ════════════════════════════════════════════════
    // StateRegistry 接口实现
    // ════════════════════════════════════════════════

    @Override
    public void register(UUID operationId, Object entryData, RegistryDomain domain) {
        // A null domain makes the EnumMap lookup return null, and the put below then throws
        // NullPointerException. Registering an id that already exists replaces its entry but still
        // bumps activeCount.
        ConcurrentHashMap<UUID, RegistryEntry> domainMap = domains.get(domain);
        RegistryEntry entry = new RegistryEntry(operationId, entryData, System.nanoTime(),
                EntryTag.OPTIMISTIC, domain);
        domainMap.put(operationId, entry);

        // 更新计数
        int active = activeCount.incrementAndGet();
        int peak = peakCount.get();
        // Lock-free max update. With active 5 and peak 4 the CAS swaps 4 to 5. If another thread
        // stored 6 first, the CAS fails, peak is re-read as 6 and the loop exits because 5 is not
        // greater than 6.
        while (active > peak && !peakCount.compareAndSet(peak, active)) {
            peak = peakCount.get();
        }
        // Counted before any child registration, so registerWithChildren's routing never affects
        // the main totals.
        memoryEstimate.addAndGet(estimateEntrySize(entryData));
    }

    /**
     * 注册乐观状态, 并根据域路由到对应的子注册表.
     */
    public void registerWithChildren(UUID operationId, Object original, Object optimistic,
                                      Object dimension, Object targetRef, Object target,
                                      RegistryDomain domain, long creationTick) {
        // The main entry stores the optimistic value. The original value goes only to the
        // sub-registries, except DEBUG, which receives no original.
        register(operationId, optimistic, domain);

        // Each branch turns targetRef into the key its sub-registry expects. BLOCKS, GUI, EFFECTS
        // and DEBUG call toString on it, so a null targetRef throws there after the main entry is
        // already registered.
        switch (domain) {
            case BLOCKS:
                // The block key is the string form of targetRef. The chunk key falls back to the
                // literal "unknown" when target is null, so such entries never match a real chunk
                // in onChunkUnload.
                String blockPos = targetRef.toString();
                String chunkPosStr = target != null ? target.toString() : "unknown";
                blockRegistry.register(operationId, original, optimistic, dimension,
                        blockPos, chunkPosStr, creationTick);
                break;
            case ENTITIES:
                // A targetRef that is not a UUID skips the entity sub-registry silently while the
                // main entry stays registered. The INVENTORY branch does the same for non-Integer
                // slots.
                if (targetRef instanceof UUID) {
                    entityRegistry.register(operationId, original, optimistic, dimension,
                            (UUID) targetRef, creationTick);
                }
                break;
            case INVENTORY:
                if (targetRef instanceof Integer) {
                    inventoryRegistry.register(operationId, original, optimistic, dimension,
                            (Integer) targetRef, creationTick);
                }
                break;
            case GUI:
                String screenId = targetRef.toString();
                guiRegistry.register(operationId, original, optimistic, dimension,
                        screenId, optimistic, creationTick);
                break;
            case EFFECTS:
                String effectId = targetRef.toString();
                effectRegistry.register(operationId, original, optimistic, dimension,
                        effectId, optimistic, creationTick);
                break;
            case DEBUG:
                String stateKey = targetRef.toString();
                // The debug sub-registry takes no dimension or original value, and
                // onDimensionChange leaves it untouched.
                debugRegistry.register(operationId, stateKey, optimistic, creationTick);
                break;
        }
    }

    /**
     * Returns only the stored state, which is the optimistic value, an update, or the snapshot
     * restored by rollback. It returns null when no domain holds the id.
     */
    @Override
    public Object lookup(UUID operationId) {
        for (ConcurrentHashMap<UUID, RegistryEntry> domainMap : domains.values()) {
            RegistryEntry entry = domainMap.get(operationId);
            if (entry != null) return entry.getState();
        }
        return null;
    }

    /**
     * 获取完整的注册表条目（包含域信息）.
     */
    public RegistryEntry get(UUID operationId) {
        // Same domain scan as lookup, but it returns the whole entry so callers can read the tag
        // and domain.
        for (ConcurrentHashMap<UUID, RegistryEntry> domainMap : domains.values()) {
            RegistryEntry entry = domainMap.get(operationId);
            if (entry != null) return entry;
        }
        return null;
    }

    @Override
    public Collection<Object> lookupAll(RegistryDomain domain) {
        ConcurrentHashMap<UUID, RegistryEntry> domainMap = domains.get(domain);
        // Returns an empty list for a null domain, since EnumMap.get(null) yields null. The result
        // is a read-only copy taken at call time.
        if (domainMap == null) return Collections.emptyList();
        List<Object> results = new ArrayList<>();
        for (RegistryEntry entry : domainMap.values()) {
            results.add(entry.getState());
        }
        return Collections.unmodifiableList(results);
    }

    /**
     * 获取域内所有注册表条目.
     */
    public Collection<RegistryEntry> getAll(RegistryDomain domain) {
        ConcurrentHashMap<UUID, RegistryEntry> domainMap = domains.get(domain);
        if (domainMap == null) return Collections.emptyList();
        // Copies the values first, so later registrations or removals do not show through the
        // returned view.
        return Collections.unmodifiableCollection(new ArrayList<>(domainMap.values()));
    }

    /**
     * True for any entry still in a map, including CONFIRMED ones that cleanup has not yet
     * removed.
     */
    @Override
    public boolean contains(UUID operationId) {
        for (ConcurrentHashMap<UUID, RegistryEntry> domainMap : domains.values()) {
            if (domainMap.containsKey(operationId)) return true;
        }
        return false;
    }

    @Override
    public void update(UUID operationId, Object updatedState) {
        for (ConcurrentHashMap<UUID, RegistryEntry> domainMap : domains.values()) {
            RegistryEntry entry = domainMap.get(operationId);
            if (entry != null) {
                // Adjusts the memory estimate by the size difference. With the fixed 64-byte
                // estimate this adds 64 - 64 = 0. An unknown id is ignored.
                long oldSize = estimateEntrySize(entry.getState());
                entry.setState(updatedState);
                long newSize = estimateEntrySize(updatedState);
                memoryEstimate.addAndGet(newSize - oldSize);
                return;
            }
        }
    }

    @Override
    public void confirm(UUID operationId) {
        for (ConcurrentHashMap<UUID, RegistryEntry> domainMap : domains.values()) {
            RegistryEntry entry = domainMap.get(operationId);
            if (entry != null) {
                // The entry keeps counting as active until cleanup removes it. Only the tag
                // changes here, and the state stays the optimistic value.
                entry.setTag(EntryTag.CONFIRMED);
                // 释放快照
                snapshotManager.releaseSnapshot(operationId);
                confirmCount.incrementAndGet();
                return;
            }
        }
    }

    /**
     * Unlike confirm, this removes the entry immediately and decrements activeCount. When no
     * snapshot exists, the state keeps its optimistic value. The memory estimate is not changed
     * here, and the restored state is visible only to callers that already hold the entry object.
     */
    @Override
    public void rollback(UUID operationId) {
        for (Map.Entry<RegistryDomain, ConcurrentHashMap<UUID, RegistryEntry>> e : domains.entrySet()) {
            RegistryEntry entry = e.getValue().get(operationId);
            if (entry != null) {
                // 通过快照恢复
                Object snapshot = snapshotManager.getSnapshot(operationId);
                if (snapshot != null) {
                    entry.setState(snapshot);
                }
                entry.setTag(EntryTag.ROLLED_BACK);
                // 移除
                e.getValue().remove(operationId);
                // Both counters change once per found id. An unknown id leaves every counter as it
                // was.
                activeCount.decrementAndGet();
                rollbackCount.incrementAndGet();
                return;
            }
        }
    }

    /**
     * Removes from the first domain holding the id and subtracts its estimate. It neither releases
     * a snapshot nor changes confirm or rollback counts.
     */
    @Override
    public void remove(UUID operationId) {
        for (ConcurrentHashMap<UUID, RegistryEntry> domainMap : domains.values()) {
            RegistryEntry removed = domainMap.remove(operationId);
            if (removed != null) {
                activeCount.decrementAndGet();
                memoryEstimate.addAndGet(-estimateEntrySize(removed.getState()));
                return;
            }
        }
    }

    /**
     * maxOperations is one budget shared by all domain maps and then the sub-registries.
     * OPTIMISTIC and ORPHANED entries are never removed here. Zero or a negative budget removes
     * nothing.
     */
    @Override
    public void cleanup(int maxOperations) {
        int processed = 0;
        for (ConcurrentHashMap<UUID, RegistryEntry> domainMap : domains.values()) {
            // Once the budget is used up, later domains in enum order wait for a later call, so
            // earlier domains drain first.
            if (processed >= maxOperations) break;
            List<UUID> toRemove = new ArrayList<>();
            for (Map.Entry<UUID, RegistryEntry> entry : domainMap.entrySet()) {
                if (processed >= maxOperations) break;
                // Ids are collected first and removed afterwards. An entry counts toward the
                // budget when it is collected, even if another thread removes it before the
                // removal loop runs.
                if (entry.getValue().getTag() == EntryTag.CONFIRMED
                        || entry.getValue().getTag() == EntryTag.ROLLED_BACK
                        || entry.getValue().getTag() == EntryTag.EXPIRED) {
                    toRemove.add(entry.getKey());
                    processed++;
                }
            }
            // The null check keeps counters from being decremented twice when a concurrent remove
            // or rollback took the entry first.
            for (UUID id : toRemove) {
                RegistryEntry removed = domainMap.remove(id);
                if (removed != null) {
                    activeCount.decrementAndGet();
                    memoryEstimate.addAndGet(-estimateEntrySize(removed.getState()));
                }
            }
        }
        // 同时清理子注册表
        int remaining = maxOperations - processed;
        // Each sub-registry gets what is left and its reported count is subtracted. For example,
        // with a budget of 50 and 30 main removals, blocks get 20. If blocks report 5, entities
        // get 15, and so on down the chain.
        if (remaining > 0) remaining -= blockRegistry.cleanup(remaining);
        if (remaining > 0) remaining -= entityRegistry.cleanup(remaining);
        if (remaining > 0) remaining -= inventoryRegistry.cleanup(remaining);
        if (remaining > 0) remaining -= guiRegistry.cleanup(remaining);
        if (remaining > 0) remaining -= effectRegistry.cleanup(remaining);
        if (remaining > 0) debugRegistry.cleanup(remaining);
    }

    /**
     * Releases every snapshot, tags each entry ROLLED_BACK and then clears the map, so the tags
     * are never seen through the registry. peakCount, confirmCount and rollbackCount survive,
     * while activeCount and memoryEstimate return to zero.
     */
    @Override
    public void onDisconnect() {
        for (ConcurrentHashMap<UUID, RegistryEntry> domainMap : domains.values()) {
            for (Map.Entry<UUID, RegistryEntry> entry : domainMap.entrySet()) {
                // 释放快照并标记为已回滚
                UUID id = entry.getKey();
                // The iteration reads the live map, so entries added during the loop may or may
                // not be visited. The clear below drops them either way, possibly without
                // releasing their snapshots.
                snapshotManager.releaseSnapshot(id);
                entry.getValue().setTag(EntryTag.ROLLED_BACK);
            }
            domainMap.clear();
        }
        // 清理子注册表
        blockRegistry.clear();
        entityRegistry.clear();
        inventoryRegistry.clear();
        guiRegistry.clear();
        effectRegistry.clear();
        debugRegistry.clear();
        activeCount.set(0);
        memoryEstimate.set(0);
    }

    /**
     * Clears five sub-registries, leaving debug, and tags every main entry ORPHANED without
     * removing it or releasing its snapshot. Because cleanup skips ORPHANED, these entries remain
     * and keep counting as active until remove or onDisconnect.
     */
    public void onDimensionChange() {
        // 清除基于维度的子注册表
        blockRegistry.clear();
        entityRegistry.clear();
        inventoryRegistry.clear();
        guiRegistry.clear();
        effectRegistry.clear();
        // 标记所有主注册表条目为 orphaned
        for (ConcurrentHashMap<UUID, RegistryEntry> domainMap : domains.values()) {
            // Overwrites any tag, so CONFIRMED or ROLLED_BACK entries also become ORPHANED and are
            // no longer eligible for cleanup.
            for (Map.Entry<UUID, RegistryEntry> entry : domainMap.entrySet()) {
                entry.getValue().setTag(EntryTag.ORPHANED);
            }
        }
    }

    /**
     * 区块卸载时清理该区块内的方块条目.
     */
    public void onChunkUnload(Object chunkPos) {
        // Chunks are matched by string form, so the argument must print the same way as the chunk
        // key stored at registration. A null chunkPos throws here.
        String chunkPosStr = chunkPos.toString();
        // 标记孤立并收集待移除的方块位置
        List<String> orphaned = new ArrayList<>();
        // Matching block positions are collected first and removed in a second loop, so the
        // sub-registry is not changed while its entries are iterated. The main-registry entries
        // for the same operations are left alone.
        for (BlockRegistry.BlockEntry be : blockRegistry.entries()) {
            if (be.getChunkPos().toString().equals(chunkPosStr)) {
                be.setConfirmationState(ConfirmationState.ORPHANED);
                orphaned.add(be.getBlockPos().toString());
            }
        }
        // Removal is keyed by the block-position string, which mirrors the key built in
        // registerWithChildren.
        for (String blockPos : orphaned) {
            blockRegistry.remove(blockPos);
        }
    }

    /**
     * Each counter is read separately, so concurrent updates can leave the figures slightly out of
     * step with each other.
     */
    @Override
    public RegistryStatistics getStatistics() {
        RegistryStatistics stats = new RegistryStatistics(
                activeCount.get(),
                peakCount.get(),
                memoryEstimate.get(),
                confirmCount.get(),
                rollbackCount.get()
        );
        // The expired and orphaned figures are computed by a full scan of every domain on each
        // call and added as extra map keys.
        long expired = 0, orphaned = 0;
        for (ConcurrentHashMap<UUID, RegistryEntry> domainMap : domains.values()) {
            for (RegistryEntry entry : domainMap.values()) {
                if (entry.getTag() == EntryTag.EXPIRED) expired++;
                if (entry.getTag() == EntryTag.ORPHANED) orphaned++;
            }
        }
        stats.put("expired", expired);
        stats.put("orphaned", orphaned);
        return stats;
    }

    // ════════════════════════════════════════════════
    // 辅助方法
    // ════════════════════════════════════════════════

    private long estimateEntrySize(Object entry) {
        // 粗略估算: 基础开销 64 字节
        return 64;
    }

    /**
     * 获取子注册表.
     */
    public BlockRegistry getBlockRegistry() { return blockRegistry; }
    /**
     * Return the live sub-registries, so changes made through them bypass the main registry's
     * counters.
     */
    public EntityRegistry getEntityRegistry() { return entityRegistry; }
    public InventoryRegistry getInventoryRegistry() { return inventoryRegistry; }
    public GuiRegistry getGuiRegistry() { return guiRegistry; }
    public EffectRegistry getEffectRegistry() { return effectRegistry; }
    public DebugRegistry getDebugRegistry() { return debugRegistry; }

    /**
     * 每 tick 调用 — 清理已确认/已回滚/已过期条目.
     */
    public void onTick() {
        // Caps per-tick cleanup at 50 entries across all maps and sub-registries together.
        cleanup(50); // 每 tick 清理最多 50 条
    }

    // ════════════════════════════════════════════════
    // 注册表条目
    // ════════════════════════════════════════════════

    /**
     * 注册表条目.
     */
    public static class RegistryEntry {
        /**
         * The same UUID that keys the entry in its domain map.
         */
        private final UUID id;
        /**
         * Starts as the optimistic value. update and rollback replace it in place.
         */
        private Object state;
        private final long creationTime;
        /**
         * Lifecycle marker that decides whether cleanup may remove the entry and what
         * getStatistics counts.
         */
        private EntryTag tag;
        private final RegistryDomain domain;

        /**
         * creationTime is filled from System.nanoTime by register, so it is only useful for
         * measuring intervals, not as a wall-clock time.
         */
        public RegistryEntry(UUID id, Object state, long creationTime, EntryTag tag, RegistryDomain domain) {
            this.id = id;
            this.state = state;
            this.creationTime = creationTime;
            this.tag = tag;
            this.domain = domain;
        }

        public UUID getId() { return id; }
        public Object getState() { return state; }
        public long getCreationTime() { return creationTime; }
        public EntryTag getTag() { return tag; }
        public RegistryDomain getDomain() { return domain; }
        public void setState(Object state) { this.state = state; }
        public void setTag(EntryTag tag) { this.tag = tag; }
    }

    /**
     * 条目标签.
     */
    public enum EntryTag {
        /** 乐观状态 */
        OPTIMISTIC,
        /** 已确认 */
        CONFIRMED,
        /** 已回滚 */
        ROLLED_BACK,
        /** 已过期 */
        EXPIRED,
        /** 孤立 */
        ORPHANED
    }

    /**
     * 注册表统计.
     */
    public static class RegistryStatistics extends HashMap<String, Number> {
        /**
         * Typed copies of the counters, also stored in the map under the same names for callers
         * that read the statistics as a map.
         */
        private final int activeCount;
        private final int peakCount;
        private final long memoryEstimate;
        private final int confirmCount;
        private final int rollbackCount;

        public RegistryStatistics(int activeCount, int peakCount, long memoryEstimate,
                                   int confirmCount, int rollbackCount) {
            this.activeCount = activeCount;
            this.peakCount = peakCount;
            this.memoryEstimate = memoryEstimate;
            this.confirmCount = confirmCount;
            this.rollbackCount = rollbackCount;
            // Uses the inherited HashMap put, so every instance starts with these five keys, and
            // getStatistics then adds "expired" and "orphaned".
            put("activeCount", activeCount);
            put("peakCount", peakCount);
            put("memoryEstimate", memoryEstimate);
            put("confirmCount", confirmCount);
            put("rollbackCount", rollbackCount);
        }

        public int getActiveCount() { return activeCount; }
        public int getPeakCount() { return peakCount; }
        public long getMemoryEstimate() { return memoryEstimate; }
        public int getConfirmCount() { return confirmCount; }
        public int getRollbackCount() { return rollbackCount; }
    }
}
