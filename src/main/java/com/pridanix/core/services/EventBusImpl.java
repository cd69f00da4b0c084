/*
 * Routes HeroEvents synchronously, first to listeners registered for the event's exact class, then
 * to listeners registered on HeroEvent itself, then to debug listeners if the event was not
 * cancelled. Listener lists are copy-on-write and are replaced or edited inside ConcurrentHashMap
 * compute calls, so dispatch works on snapshots while subscriptions change. publish limits storms
 * with a per-thread nesting depth of 10 and a shared cap of 1000 queued async events. Tasks queued
 * by publishAsync are drained in the finally block of the next publish to finish, on whatever
 * thread that is. Dispatch timing and counts go to an optional MetricsCollector.
 */
package com.pridanix.core.services;

import com.pridanix.api.diagnostics.MetricsCollector;
import com.pridanix.api.events.CancelableEvent;
import com.pridanix.api.events.Event;
import com.pridanix.api.events.EventBus;
import com.pridanix.api.events.EventListener;
import com.pridanix.api.events.HeroEvent;
import com.pridanix.api.events.SubscriptionHandle;
import com.pridanix.core.events.EngineEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Internal event bus with filtering, priority, async dispatch, and storm prevention.
 * Extends the API-level subscribe/unsubscribe contract with HeroEvent-specific features.
 */
public class EventBusImpl implements EventBus {

    /**
     * Once a thread is nested this deep in publish calls, further nested publishes are dropped
     * silently, with no metric.
     */
    private static final int MAX_DEPTH = 10;
    /**
     * Shared cap on publishAsync's queue; while it is reached, synchronous publish also returns
     * without dispatching.
     */
    private static final int MAX_PENDING_EVENTS = 1000;

    @FunctionalInterface
    public interface EventFilter {
        boolean shouldDispatch(Class<?> eventType, EventListener listener);
    }

    /**
     * One registration; the id ties it to its SubscriptionHandleImpl, and entries are never
     * changed after creation.
     */
    private static class ListenerEntry {
        final EventListener listener;
        final int priority;
        final long id;
        final String moduleNamespace;
        final boolean debugOnly;

        ListenerEntry(EventListener listener, int priority, long id, String moduleNamespace, boolean debugOnly) {
            this.listener = listener;
            this.priority = priority;
            this.id = id;
            this.moduleNamespace = moduleNamespace;
            this.debugOnly = debugOnly;
        }
    }

    /**
     * Keyed by exact event class; the lists are copy-on-write and are mostly replaced wholesale
     * inside compute.
     */
    private final ConcurrentHashMap<Class<?>, CopyOnWriteArrayList<ListenerEntry>> subscribers = new ConcurrentHashMap<>();
    /**
     * Held apart so these listeners run after the regular ones, and only for events that were not
     * cancelled.
     */
    private final ConcurrentHashMap<Class<?>, CopyOnWriteArrayList<ListenerEntry>> debugSubscribers = new ConcurrentHashMap<>();
    private final AtomicLong idCounter = new AtomicLong(0);
    /**
     * Per-thread, so nesting on one thread does not limit publishes on another.
     */
    private final ThreadLocal<AtomicInteger> reentrancyDepth = ThreadLocal.withInitial(() -> new AtomicInteger(0));
    private final ConcurrentLinkedDeque<Runnable> pendingDispatch = new ConcurrentLinkedDeque<>();
    /**
     * Incremented when an async task is queued and decremented when that task finishes running.
     */
    private final AtomicInteger pendingCount = new AtomicInteger(0);
    private final Set<String> disabledModules = ConcurrentHashMap.newKeySet();
    /**
     * volatile, so a filter set on one thread is seen by dispatch on other threads without
     * locking.
     */
    private volatile EventFilter globalFilter;

    /** Optional metrics collector for dispatch timing. Set via constructor. */
    private final MetricsCollector metricsCollector;

    public EventBusImpl() {
        this(null);
    }

    /**
     * Create an EventBusImpl with an optional metrics collector.
     *
     * @param metricsCollector the metrics collector, or null to skip timing
     */
    public EventBusImpl(MetricsCollector metricsCollector) {
        this.metricsCollector = metricsCollector;
    }

    // --- API-level EventBus ---

    @Override
    public <T extends HeroEvent> SubscriptionHandle subscribe(Class<T> eventType, EventListener listener, int priority) {
        if (eventType == null) throw new IllegalArgumentException("eventType must not be null");
        if (listener == null) throw new IllegalArgumentException("listener must not be null");
        // The id is taken before compute, so it is consumed even when the listener turns out to be
        // registered already.
        long id = idCounter.incrementAndGet();
        ListenerEntry entry = new ListenerEntry(listener, priority, id, null, false);
        // compute runs atomically per key, so concurrent subscribes to the same type cannot lose
        // each other's entries.
        subscribers.compute(eventType, (k, existing) -> {
            CopyOnWriteArrayList<ListenerEntry> list = existing != null ? existing : new CopyOnWriteArrayList<>();
            for (ListenerEntry e : list) {
                // Matching is by identity: a listener already on this type keeps its existing
                // entry and priority, and the new entry is discarded.
                if (e.listener == listener) return list;
            }
            ListenerEntry[] current = list.toArray(new ListenerEntry[0]);
            ListenerEntry[] updated = new ListenerEntry[current.length + 1];
            System.arraycopy(current, 0, updated, 0, current.length);
            updated[current.length] = entry;
            // A new list is returned instead of adding in place, so snapshots that dispatch has
            // already taken are unaffected.
            return new CopyOnWriteArrayList<>(updated);
        });
        return new SubscriptionHandleImpl(this, eventType, listener, priority, id);
    }

    public <T extends HeroEvent> SubscriptionHandle subscribe(Class<T> eventType, EventListener listener) {
        return subscribe(eventType, listener, NORMAL);
    }

    /**
     * Subscribe a debug listener. Debug listeners are only called for events
     * that were not cancelled by the regular listeners.
     */
    public SubscriptionHandle subscribeDebug(Class<? extends HeroEvent> eventType, EventListener listener) {
        // Debug listeners all get NORMAL priority, so they run in subscription order.
        if (eventType == null) throw new IllegalArgumentException();
        if (listener == null) throw new IllegalArgumentException();
        long id = idCounter.incrementAndGet();
        ListenerEntry entry = new ListenerEntry(listener, NORMAL, id, null, true);
        // Uses the same identity check and copy-and-replace as subscribe, but on the debug map.
        debugSubscribers.compute(eventType, (k, existing) -> {
            CopyOnWriteArrayList<ListenerEntry> list = existing != null ? existing : new CopyOnWriteArrayList<>();
            for (ListenerEntry e : list) {
                if (e.listener == listener) return list;
            }
            ListenerEntry[] current = list.toArray(new ListenerEntry[0]);
            ListenerEntry[] updated = new ListenerEntry[current.length + 1];
            System.arraycopy(current, 0, updated, 0, current.length);
            updated[current.length] = entry;
            return new CopyOnWriteArrayList<>(updated);
        });
        return new SubscriptionHandleImpl(this, eventType, listener, NORMAL, id);
    }

    /** Set a global filter that determines which listeners receive events. */
    public void setGlobalFilter(EventFilter filter) {
        this.globalFilter = filter;
    }

    /** Disable all listeners associated with a module namespace. */
    public void disableModule(String namespace) {
        // Only entries carrying this namespace are skipped; the check happens at dispatch time, so
        // it applies from the next publish.
        disabledModules.add(namespace);
    }

    /** Re-enable a previously disabled module namespace. */
    public void enableModule(String namespace) {
        disabledModules.remove(namespace);
    }

    /** Unsubscribe by handle ID (internal use). */
    void unsubscribe(Class<?> eventType, long id) {
        // Removes the first entry with this id; a list emptied this way stays in the map as an
        // empty list.
        subscribers.computeIfPresent(eventType, (k, list) -> {
            ListenerEntry[] current = list.toArray(new ListenerEntry[0]);
            for (int i = 0; i < current.length; i++) {
                if (current[i].id == id) {
                    ListenerEntry[] updated = new ListenerEntry[current.length - 1];
                    System.arraycopy(current, 0, updated, 0, i);
                    System.arraycopy(current, i + 1, updated, i, current.length - i - 1);
                    return new CopyOnWriteArrayList<>(updated);
                }
            }
            return list;
        });
        // Also check debug subscribers
        debugSubscribers.computeIfPresent(eventType, (k, list) -> {
            ListenerEntry[] current = list.toArray(new ListenerEntry[0]);
            for (int i = 0; i < current.length; i++) {
                if (current[i].id == id) {
                    ListenerEntry[] updated = new ListenerEntry[current.length - 1];
                    System.arraycopy(current, 0, updated, 0, i);
                    System.arraycopy(current, i + 1, updated, i, current.length - i - 1);
                    return new CopyOnWriteArrayList<>(updated);
                }
            }
            return list;
        });
    }

    @Override
    public void unsubscribe(SubscriptionHandle handle) {
        if (handle != null) {
            handle.unsubscribe();
        }
    }

    @Override
    public void unsubscribe(EventListener listener) {
        if (listener == null) return;
        // Inside computeIfPresent, so a subscribe replacing the same list cannot bring it back.
        for (Class<?> type : subscribers.keySet()) {
            // removeIf edits the copy-on-write list in place; a dispatch already under way
            // iterates its own array snapshot and can still call the removed listener.
            subscribers.computeIfPresent(type, (k, list) -> { list.removeIf(e -> e.listener == listener); return list; });
        }
        for (Class<?> type : debugSubscribers.keySet()) {
            debugSubscribers.computeIfPresent(type, (k, list) -> { list.removeIf(e -> e.listener == listener); return list; });
        }
    }

    @Override
    public <T extends Event> void publish(T event) {
        // The cast requires every published Event to be a HeroEvent; any other type throws
        // ClassCastException.
        publish((HeroEvent) event);
    }

    /** Publish an event — synchronous dispatch in priority order with storm prevention. */
    @Override
    public void publish(HeroEvent event) {
        if (event == null) return;

        // Storm prevention: check reentrancy depth
        AtomicInteger depth = reentrancyDepth.get();
        // For example, a listener that republishes its own event nests until depth reaches 10, and
        // the next nested publish returns at once.
        if (depth.get() >= MAX_DEPTH) {
            return;
        }

        // Storm prevention: check pending count
        if (pendingCount.get() >= MAX_PENDING_EVENTS) {
            recordMetric("eventBus.droppedStorms", 1);
            return;
        }

        // Paired with the decrement in finally, so the depth is restored even when the dispatch
        // path throws.
        depth.incrementAndGet();
        long startNanos = System.nanoTime();
        try {
            Class<?> eventType = event.getClass();

            // Primary dispatch (priority sorted). Listeners of HeroEvent itself hear every event.
            dispatchToListeners(eventType, event, subscribers.get(eventType));
            // Lookup is by exact class, so a listener registered on any other supertype of the
            // event is not called.
            dispatchToListeners(eventType, event, subscribers.get(HeroEvent.class));

            // Debug dispatch (only if event not cancelled)
            if (!event.isCancelable() || !((CancelableEvent) event).isCancelled()) {
                // An event whose isCancelable returns true must implement CancelableEvent, or this
                // cast throws.
                dispatchToListeners(eventType, event, debugSubscribers.get(eventType));
            }

            long elapsed = System.nanoTime() - startNanos;
            // The elapsed time includes nested publishes run by listeners, but not the draining
            // done in finally.
            recordMetric("eventBus.dispatchTime", elapsed);
            recordMetric("eventBus.eventCount." + eventType.getSimpleName(), 1);
        } finally {
            depth.decrementAndGet();
            // Process pending events after dispatch
            drainPending();
        }
    }

    /** Publish an event asynchronously — dispatched after current dispatch completes. */
    public void publishAsync(HeroEvent event) {
        if (event == null) return;
        // When the queue is full, the event is discarded with no metric.
        if (pendingCount.get() >= MAX_PENDING_EVENTS) return;
        pendingCount.incrementAndGet();
        // The task re-enters publish, so it faces the same depth and pending checks, and its own
        // slot is still counted while it runs.
        pendingDispatch.addLast(() -> {
            try {
                publish(event);
            } finally {
                pendingCount.decrementAndGet();
            }
        });
    }

    @Override
    public void clear() {
        // Queued tasks are discarded and the pending count is reset; listeners already
        // mid-dispatch finish normally.
        subscribers.clear();
        debugSubscribers.clear();
        disabledModules.clear();
        pendingDispatch.clear();
        pendingCount.set(0);
    }

    /** Publish a world unload event. */
    public void publishWorldUnload(String worldId) {
        // Synchronous, so the unload listeners have run before this method returns.
        publish(new EngineEvent.WorldUnload(worldId));
    }

    /** Publish a disconnect event. */
    public void publishDisconnect(String reason) {
        publish(new EngineEvent.Disconnect(reason));
    }

    // --- Internal helpers ---

    private void dispatchToListeners(Class<?> eventType, HeroEvent event, CopyOnWriteArrayList<ListenerEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        // Get current listeners and sort by priority (higher first)
        ListenerEntry[] snapshot = entries.toArray(new ListenerEntry[0]);
        // Copy and sort to avoid modifying CopyOnWriteArrayList
        List<ListenerEntry> sorted = new ArrayList<>(snapshot.length);
        for (ListenerEntry e : snapshot) {
            sorted.add(e);
        }
        // Higher priority runs first; List.sort is stable, so equal priorities keep their
        // subscription order.
        sorted.sort((a, b) -> Integer.compare(b.priority, a.priority));

        int dispatched = 0;
        for (ListenerEntry entry : sorted) {
            // shouldSkip runs outside the try, so an exception thrown by the global filter
            // propagates out of publish.
            if (shouldSkip(entry, eventType)) continue;
            try {
                // Check cancellation before each dispatch
                if (event instanceof CancelableEvent ce && ce.isCancelled()) {
                    // Still record metric for cancelled dispatch
                    break;
                }
                // Cancellation is checked before each call, so a listener that cancels stops every
                // later listener in this list and in the HeroEvent.class list that follows, and
                // the debug listeners are skipped as well.
                entry.listener.onEvent(event);
                // Only calls that return normally are counted; a listener that throws is left out.
                dispatched++;
            } catch (Exception e) {
                // Non-fatal: listener exception shouldn't break dispatch
            }
        }
        // Recorded even when the loop stopped at a cancelled event; a null or empty list returns
        // early and records nothing.
        recordMetric("eventBus.listenerCount." + eventType.getSimpleName(), dispatched);
    }

    private boolean shouldSkip(ListenerEntry entry, Class<?> eventType) {
        // Check module disabled
        if (entry.moduleNamespace != null && disabledModules.contains(entry.moduleNamespace)) {
            return true;
        }
        // Check global filter
        if (globalFilter != null && !globalFilter.shouldDispatch(eventType, entry.listener)) {
            return true;
        }
        return false;
    }

    private void drainPending() {
        Runnable task;
        // Polls the shared deque, so the calling thread may run tasks queued by other threads, and
        // tasks queued while draining are also run before returning.
        while ((task = pendingDispatch.pollFirst()) != null) {
            try {
                task.run();
            } catch (Exception e) {
                // Non-fatal
            }
        }
    }

    private void recordMetric(String name, long value) {
        if (metricsCollector != null) {
            // A value of exactly 1 is sent as an increment and any other value as a recorded
            // sample; with no collector, every metric is ignored.
            if (value == 1) {
                metricsCollector.increment(name);
            } else {
                metricsCollector.record(name, value);
            }
        }
    }

    /** Get count of registered listeners, regular and debug. */
    public int getSubscriberCount() {
        int count = 0;
        // Sums list sizes, so a listener registered on several types is counted once per type.
        for (CopyOnWriteArrayList<ListenerEntry> list : subscribers.values()) {
            count += list.size();
        }
        for (CopyOnWriteArrayList<ListenerEntry> list : debugSubscribers.values()) {
            count += list.size();
        }
        return count;
    }

    /** Get count of pending async events. */
    public int getPendingCount() {
        return pendingCount.get();
    }

    /** Get the number of regular listeners per event type name. */
    public Map<String, Number> getDebugSubscriberInfo() {
        // Keyed by simple name, so two event classes with the same simple name share one key and
        // the last one written wins; debug listeners are not included.
        Map<String, Number> info = new ConcurrentHashMap<>();
        for (Map.Entry<Class<?>, CopyOnWriteArrayList<ListenerEntry>> entry : subscribers.entrySet()) {
            info.put(entry.getKey().getSimpleName(), entry.getValue().size());
        }
        return info;
    }
}
