/*
 * Holds optimistic visuals for the RendererBridge API: blocks keyed by position, entities keyed by
 * themselves, and rollback animations handed to the shared AnimationManager. The render calls only
 * record state and bump per-frame counters. The drawing pass happens in onFrameEnd, which ticks
 * animations, walks the layers queued through queueLayer since the last frame, then clears that
 * queue. onFrameStart and clearTemporaryVisuals reset the counters, and both metrics methods
 * report the same five values. The enabled flag gates the render and debug overlay calls but not
 * the frame callbacks, clearing or collectMetrics.
 */
package com.pridanix.core.renderer;

import com.pridanix.api.registration.RendererBridge;
import com.pridanix.api.registration.RollbackStrategy;
import com.pridanix.api.registration.StateRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implementation of RendererBridge API.
 */
public class RendererBridgeImpl implements RendererBridge {
    private final StateRegistry stateRegistry;
    private final AnimationManager animationManager;
    private final ConcurrentHashMap<Object, Object> temporaryBlocks;
    private final ConcurrentHashMap<Object, Object> temporaryEntities;
    private final ConcurrentHashMap<Object, Object> inventoryOverlays;
    private final CopyOnWriteArrayList<VisualLayerEntry> layerQueue;
    /**
     * Accumulates only the time spent inside the render calls since the last reset, not a full
     * frame time.
     */
    private final AtomicLong renderTimeNanos;
    private final AtomicInteger queriesPerFrame;
    /**
     * Counts only puts that added a new key, so rendering an already tracked block or entity again
     * leaves it unchanged.
     */
    private final AtomicInteger allocationsPerFrame;
    private boolean enabled;

    /**
     * Lightweight layer entry.
     */
    private record VisualLayerEntry(VisualLayer layer, Object data) {}

    public RendererBridgeImpl(StateRegistry stateRegistry, AnimationManager animationManager) {
        this.stateRegistry = stateRegistry;
        this.animationManager = animationManager;
        this.temporaryBlocks = new ConcurrentHashMap<>();
        this.temporaryEntities = new ConcurrentHashMap<>();
        this.inventoryOverlays = new ConcurrentHashMap<>();
        this.layerQueue = new CopyOnWriteArrayList<>();
        this.renderTimeNanos = new AtomicLong(0);
        this.queriesPerFrame = new AtomicInteger(0);
        this.allocationsPerFrame = new AtomicInteger(0);
        this.enabled = true;
    }

    @Override
    public void renderOptimisticBlock(Object blockPos, Object blockState, float partialTick) {
        if (!enabled) return;

        long start = System.nanoTime();
        queriesPerFrame.incrementAndGet();

        // A later call for the same position replaces the stored state, so only the newest
        // predicted state is kept.
        Object existing = temporaryBlocks.put(blockPos, blockState);
        if (existing == null) {
            allocationsPerFrame.incrementAndGet();
        }

        long elapsed = System.nanoTime() - start;
        renderTimeNanos.addAndGet(elapsed);
    }

    @Override
    public void renderOptimisticEntity(Object entity, float partialTick) {
        if (!enabled) return;

        long start = System.nanoTime();
        queriesPerFrame.incrementAndGet();

        // The entity is both key and value, so the map works as a set and renderEntityAt receives
        // the entity twice.
        Object existing = temporaryEntities.put(entity, entity);
        if (existing == null) {
            allocationsPerFrame.incrementAndGet();
        }

        long elapsed = System.nanoTime() - start;
        renderTimeNanos.addAndGet(elapsed);
    }

    @Override
    public void renderRollbackAnimation(Object target, RollbackStrategy strategy, float progress) {
        if (!enabled) return;
        if (target == null) return;

        // Start rollback animation
        AnimationManager.AnimationType animationType = switch (strategy) {
            // Switch expressions over the strategy enum must cover every constant, so a strategy
            // added without a case here fails to compile.
            case INSTANT -> AnimationManager.AnimationType.FADE_IN;
            case ANIMATED -> AnimationManager.AnimationType.POSITION_INTERPOLATION;
            case FADE_OUT -> AnimationManager.AnimationType.FADE_OUT;
            case CUSTOM -> AnimationManager.AnimationType.SCALE;
            case INTERPOLATED -> AnimationManager.AnimationType.POSITION_INTERPOLATION;
        };

        // Durations in nanoseconds: 0.6 s for FADE_OUT, 0.4 s for ANIMATED, 0.3 s for
        // INTERPOLATED, 0.2 s for CUSTOM and none for INSTANT.
        long durationNanos = switch (strategy) {
            case INSTANT -> 0L;
            case FADE_OUT -> 600_000_000L;
            case CUSTOM -> 200_000_000L;
            case ANIMATED -> 400_000_000L;
            case INTERPOLATED -> 300_000_000L;
        };

        // Nothing starts once progress reaches 1 or for INSTANT; otherwise only the remaining part
        // runs, so FADE_OUT at progress 0.25 gives 0.75 × 600,000,000 = 450,000,000 ns.
        if (!(progress >= 1.0f) && durationNanos != 0) {
            // One animation per target: repeated calls while it is active neither restart nor
            // extend it.
            if (!animationManager.hasAnimation(target)) {
                long remaining = (long)((1.0 - progress) * durationNanos);
                animationManager.startAnimation(animationType, target, remaining);
            }
        }
    }

    @Override
    public void renderDebugOverlay(Map<String, Object> metrics) {
        // Writes into the caller's map, which must accept puts; activeOptimistic counts tracked
        // blocks plus entities, not inventory overlays.
        if (!enabled) return;

        int activeOptimistic = temporaryBlocks.size() + temporaryEntities.size();

        metrics.put("activeOptimistic", activeOptimistic);
        metrics.put("renderTimeNanos", renderTimeNanos.get());
        metrics.put("queriesPerFrame", queriesPerFrame.get());
        metrics.put("allocationsPerFrame", allocationsPerFrame.get());
        metrics.put("rollbackAnimations", animationManager.getActiveCount());
    }

    @Override
    public void clearTemporaryVisuals() {
        // Also returns every active animation to the pool and zeroes the counters, so metrics
        // start from scratch afterwards.
        temporaryBlocks.clear();
        temporaryEntities.clear();
        inventoryOverlays.clear();
        layerQueue.clear();
        animationManager.clearAnimations();

        // Reset counters
        renderTimeNanos.set(0);
        queriesPerFrame.set(0);
        allocationsPerFrame.set(0);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Called on chunk unload to remove temporary visuals in that chunk.
     */
    public void onChunkUnload(Object chunkPos) {
        // What is removed depends entirely on isInChunk for each key.
        temporaryBlocks.keySet().removeIf(pos -> isInChunk(pos, chunkPos));
        temporaryEntities.keySet().removeIf(entity -> isInChunk(entity, chunkPos));
    }

    /**
     * Frame start callback - reset per-frame counters.
     */
    public void onFrameStart() {
        // Must run before the frame's render calls for the counters to cover a single frame.
        renderTimeNanos.set(0);
        queriesPerFrame.set(0);
        allocationsPerFrame.set(0);
    }

    /**
     * Frame end callback - render the queued layers.
     */
    public void onFrameEnd(long frameNanos) {
        // Animation progress uses this System.nanoTime stamp, the same clock as the start stamps,
        // rather than the frameNanos argument; because the queue is cleared at the end, layers
        // must be queued again every frame before this runs.
        long now = System.nanoTime();

        // Tick animations, dropping completed ones
        animationManager.tickAnimations(now);

        // Render all queued layers
        for (VisualLayerEntry entry : layerQueue) {
            // Each queued entry triggers a full pass over its layer, so a layer queued twice is
            // drawn twice; INVENTORY_OVERLAYS and DEBUG_OVERLAYS entries match no branch and draw
            // nothing.
            if (entry.layer() == VisualLayer.TEMPORARY_BLOCKS) {
                // Render temporary blocks
                Collection<Object> positions = new ArrayList<>(temporaryBlocks.keySet());
                // Keys were copied first and each state is read again, so a block removed in the
                // meantime yields null and is skipped.
                for (Object pos : positions) {
                    Object state = temporaryBlocks.get(pos);
                    if (state != null && isPositionVisible(pos)) {
                        renderBlockAt(pos, state);
                    }
                }
            } else if (entry.layer() == VisualLayer.TEMPORARY_ENTITIES) {
                // Render temporary entities
                for (Map.Entry<Object, Object> e : temporaryEntities.entrySet()) {
                    // Iterates the live map; a ConcurrentHashMap iterator tolerates changes made
                    // during the loop.
                    if (isPositionVisible(e.getKey())) {
                        renderEntityAt(e.getKey(), e.getValue());
                    }
                }
            } else if (entry.layer() == VisualLayer.ROLLBACK_EFFECTS) {
                // Apply animation effects
                for (AnimationManager.AnimationState anim : animationManager.getActiveAnimations()) {
                    // Iterates a copy of the active list, so an animation started during this loop
                    // is first applied in the next frame.
                    applyAnimationEffect(anim, now);
                }
            }
        }

        // Clear layer queue for next frame
        layerQueue.clear();
    }

    /**
     * Check if position is visible; currently every position counts as visible.
     */
    private boolean isPositionVisible(Object pos) {
        return true;
    }

    /**
     * Check if an object is in the chunk; currently always false.
     */
    private boolean isInChunk(Object obj, Object chunkPos) {
        return false;
    }

    /**
     * Queue a visual layer for rendering.
     */
    public void queueLayer(VisualLayer layer, Object data) {
        // Appends in call order, which is also the drawing order in onFrameEnd.
        layerQueue.add(new VisualLayerEntry(layer, data));
    }

    /**
     * Get temporary blocks view.
     */
    public Map<Object, Object> getTemporaryBlocks() {
        // Returns the live map, so changes made through it bypass the per-frame counters.
        return temporaryBlocks;
    }

    /**
     * Get temporary entities view.
     */
    public Map<Object, Object> getTemporaryEntities() {
        return temporaryEntities;
    }

    /**
     * Collect current metrics.
     */
    public Map<String, Object> collectMetrics() {
        // Builds a fresh map on each call with the same keys and meanings as renderDebugOverlay,
        // but fills it regardless of the enabled flag.
        Map<String, Object> m = new ConcurrentHashMap<>();
        m.put("activeOptimistic", temporaryBlocks.size() + temporaryEntities.size());
        m.put("renderTimeNanos", renderTimeNanos.get());
        m.put("queriesPerFrame", queriesPerFrame.get());
        m.put("allocationsPerFrame", allocationsPerFrame.get());
        m.put("rollbackAnimations", animationManager.getActiveCount());
        return m;
    }

    /**
     * Render a block at position (stub).
     */
    private void renderBlockAt(Object pos, Object state) {
    }

    /**
     * Render an entity (stub).
     */
    private void renderEntityAt(Object entity, Object state) {
    }

    /**
     * Apply animation effect based on type and progress.
     */
    private void applyAnimationEffect(AnimationManager.AnimationState anim, long now) {
        float progress = anim.getProgress(now);
        AnimationManager.AnimationType type = anim.getType();

        // FADE_IN, FADE_OUT and OPACITY_BLEND share the opacity handler; progress is capped at 1
        // but can be negative for a start time in the future.
        switch (type) {
            case FADE_IN, FADE_OUT -> {
                handleOpacityAnimation(anim, progress);
            }
            case OPACITY_BLEND -> {
                handleOpacityAnimation(anim, progress);
            }
            case SCALE -> {
                handleScaleAnimation(anim, progress);
            }
            case POSITION_INTERPOLATION -> {
                handlePositionInterpolation(anim, progress);
            }
            case HIGHLIGHT_FLASH -> {
                handleHighlightFlash(anim, progress);
            }
            case ROLLBACK_DISSOLVE -> {
                handleRollbackDissolve(anim, progress);
            }
        }
    }

    private void handleOpacityAnimation(AnimationManager.AnimationState anim, float progress) {
    }

    private void handleScaleAnimation(AnimationManager.AnimationState anim, float progress) {
    }

    private void handlePositionInterpolation(AnimationManager.AnimationState anim, float progress) {
    }

    private void handleHighlightFlash(AnimationManager.AnimationState anim, float progress) {
    }

    private void handleRollbackDissolve(AnimationManager.AnimationState anim, float progress) {
    }
}
