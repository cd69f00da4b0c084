/*
 * Runs time-based animations, each an AnimationState with a type, a target, a start time and a
 * duration in nanoseconds. startAnimation takes a state from a bounded pool or allocates one, then
 * appends it to a copy-on-write active list. tickAnimations later removes each finished state from
 * that list, returns it and hands it back to the pool for reuse. Start stamps come from
 * System.nanoTime, so the times callers pass in must come from the same clock.
 */
package com.pridanix.core.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages active animations with object-pooled state management.
 */
public class AnimationManager {

    /**
     * Object pool for animation states to minimize allocations.
     */
    static class ObjectPool {
        /**
         * Lock-free queue, so acquire and release can run on different threads.
         */
        private final Queue<AnimationState> pool;
        private final int maxSize;

        ObjectPool(int maxSize) {
            this.pool = new ConcurrentLinkedQueue<>();
            this.maxSize = maxSize;
        }

        /**
         * Returns null when the pool is empty; the caller must then allocate.
         */
        AnimationState acquire() {
            return pool.poll();
        }

        /**
         * An object released while the pool already holds maxSize is dropped and left to the
         * garbage collector.
         */
        void release(AnimationState obj) {
            if (pool.size() < maxSize) {
                pool.offer(obj);
            }
        }

        int size() {
            return pool.size();
        }
    }

    public enum AnimationType {
        FADE_IN,
        FADE_OUT,
        SCALE,
        OPACITY_BLEND,
        POSITION_INTERPOLATION,
        HIGHLIGHT_FLASH,
        ROLLBACK_DISSOLVE
    }

    /**
     * Mutable animation state, reused through the pool.
     */
    public static class AnimationState {
        private AnimationType type;
        private Object target;
        private long startNanos;
        private long durationNanos;

        public AnimationState() {
            this(AnimationType.FADE_IN, null, 0, 0);
        }

        public AnimationState(AnimationType type, Object target, long startNanos, long durationNanos) {
            this.type = type;
            this.target = target;
            this.startNanos = startNanos;
            this.durationNanos = durationNanos;
        }

        public void reset(AnimationType type, Object target, long startNanos, long durationNanos) {
            this.type = type;
            this.target = target;
            this.startNanos = startNanos;
            this.durationNanos = durationNanos;
        }

        public AnimationType getType() { return type; }
        public Object getTarget() { return target; }
        public long getStartNanos() { return startNanos; }
        public long getDurationNanos() { return durationNanos; }

        /**
         * Elapsed fraction capped at 1 but not floored, so a time before startNanos gives a
         * negative value; start 1000, duration 400 and now 1200 give 0.5, and a zero or negative
         * duration reports 1 at once.
         */
        public float getProgress(long currentNanos) {
            if (durationNanos <= 0) return 1.0f;
            return Math.min(1.0f, (float)((currentNanos - startNanos) / (double)durationNanos));
        }

        /**
         * A zero duration completes on the first tick.
         */
        public boolean isComplete(long currentNanos) {
            return (currentNanos - startNanos) >= durationNanos;
        }
    }

    /**
     * Copy-on-write, so readers iterate a snapshot while startAnimation and tickAnimations change
     * the list.
     */
    private final CopyOnWriteArrayList<AnimationState> activeAnimations;
    private final ObjectPool animationPool;

    public AnimationManager() {
        this(64);
    }

    public AnimationManager(int poolSize) {
        this.activeAnimations = new CopyOnWriteArrayList<>();
        this.animationPool = new ObjectPool(poolSize);
    }

    /**
     * Start a new animation.
     */
    public AnimationState startAnimation(AnimationType type, Object target, long durationNanos) {
        // The start time is stamped here, so a reused state restarts from now whatever it held
        // before.
        AnimationState state = animationPool.acquire();
        if (state != null) {
            state.reset(type, target, System.nanoTime(), durationNanos);
        } else {
            state = new AnimationState(type, target, System.nanoTime(), durationNanos);
        }

        activeAnimations.add(state);
        return state;
    }

    /**
     * Tick all active animations and return completed ones.
     */
    public List<AnimationState> tickAnimations(long currentNanos) {
        List<AnimationState> completed = new ArrayList<>();

        // The returned states are already back in the pool, so a later startAnimation may reset
        // them; callers should read them before starting new animations.
        activeAnimations.removeIf(anim -> {
            if (anim.isComplete(currentNanos)) {
                completed.add(anim);
                animationPool.release(anim);
                return true;
            }
            return false;
        });

        return completed;
    }

    /**
     * Get all active animations.
     */
    public List<AnimationState> getActiveAnimations() {
        return new ArrayList<>(activeAnimations);
    }

    /**
     * Get count of active animations.
     */
    public int getActiveCount() {
        return activeAnimations.size();
    }

    /**
     * Check if an animation exists for a target.
     */
    public boolean hasAnimation(Object target) {
        // Compares with Objects.equals, so a null target matches animations whose target is null.
        return activeAnimations.stream()
                .anyMatch(a -> Objects.equals(a.getTarget(), target));
    }

    /**
     * Clear all active animations.
     */
    public void clearAnimations() {
        // Every active state goes back to the pool, up to its limit, before the list is emptied.
        for (AnimationState anim : activeAnimations) {
            animationPool.release(anim);
        }
        activeAnimations.clear();
    }

    /**
     * Pre-allocate animation state objects.
     */
    public void preAllocate(int count) {
        // Fills the pool with default FADE_IN states; states beyond the pool's maxSize are
        // discarded.
        for (int i = 0; i < count; i++) {
            animationPool.release(new AnimationState());
        }
    }
}
