/*
 * Reuses objects through a concurrent stack. acquire takes the most recently released object, or
 * builds a fresh one from the factory when the stack is empty. release resets an object and keeps
 * it until the idle count reaches maxSize. Counters track idle objects, the highest idle count
 * reached and how often the factory had to be used.
 */
package com.pridanix.core.pool;

import com.pridanix.api.pool.ObjectPool;

import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public class SimpleObjectPool<T> implements ObjectPool<T> {
    private final ConcurrentLinkedDeque<T> pool = new ConcurrentLinkedDeque<>();
    private final Supplier<T> factory;
    private final int maxSize;
    /**
     * Idle-object count kept beside the deque, so release can check the cap without walking the
     * deque.
     */
    private final AtomicInteger size = new AtomicInteger();
    private final AtomicInteger peakUsage = new AtomicInteger();
    private final AtomicInteger allocationFallbackCount = new AtomicInteger();

    public SimpleObjectPool(Supplier<T> factory, int maxSize) {
        this.factory = factory;
        this.maxSize = maxSize;
    }

    @Override
    public T acquire() {
        T obj = pool.pollFirst();
        if (obj != null) {
            size.decrementAndGet();
            return obj;
        }
        // Every acquire on an empty pool counts here, including the first ones on a new pool.
        allocationFallbackCount.incrementAndGet();
        return factory.get();
    }

    @Override
    public void release(T object) {
        if (object == null) return;
        if (object instanceof PooledObject po) {
            po.reset();
        }
        // Once maxSize idle objects are held, the released object is reset but not kept; with
        // maxSize 0 nothing is ever pooled.
        if (size.get() < maxSize) {
            pool.addFirst(object);
            int currentSize = size.incrementAndGet();
            // Records the largest idle count seen right after a release; for example, three
            // releases with no acquires in between give 3.
            peakUsage.updateAndGet(v -> Math.max(v, currentSize));
        }
    }

    @Override
    public int available() {
        return pool.size();
    }

    @Override
    public int getPeakUsage() {
        return peakUsage.get();
    }

    @Override
    public int getAllocationFallbackCount() {
        return allocationFallbackCount.get();
    }

    public void setMaxSize(int maxSize) {
        // maxSize is fixed at construction; this call has no effect
    }

    public void clear() {
        pool.clear();
        size.set(0);
    }
}
