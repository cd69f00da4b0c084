/*
 * publish first appends the event to a history list and then calls each listener whose subscribed
 * class accepts it through isInstance; clear resets both the history and the subscriptions, and
 * getPublishedEvents hands out a copy of the history.
 */
package com.pridanix.test;

import com.pridanix.api.events.Event;
import com.pridanix.api.events.EventBus;
import com.pridanix.api.events.EventListener;
import com.pridanix.api.events.HeroEvent;
import com.pridanix.api.events.SubscriptionHandle;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-memory event bus for tests: records every published event in order and hands it to the
 * listeners subscribed to its type or a supertype.
 */
public class MockEventBus implements EventBus {

    private final List<HeroEvent> publishedEvents = new CopyOnWriteArrayList<>();
    /**
     * Keyed by listener, so each listener holds one type: subscribing it again replaces the
     * earlier type instead of adding a second subscription.
     */
    private final Map<EventListener, Class<? extends HeroEvent>> listeners = new ConcurrentHashMap<>();

    @Override
    public void publish(HeroEvent event) {
        publishedEvents.add(event);
        // Delivery follows the map's iteration order, not the priority, which only the handle
        // reports; a listener may unsubscribe during delivery without breaking the iteration.
        listeners.forEach((listener, type) -> {
            if (type.isInstance(event)) {
                listener.onEvent(event);
            }
        });
    }

    @Override
    public <T extends Event> void publish(T event) {
        // An Event that is not a HeroEvent fails this cast with ClassCastException.
        publish((HeroEvent) event);
    }

    @Override
    public <T extends HeroEvent> SubscriptionHandle subscribe(Class<T> eventType, EventListener listener, int priority) {
        listeners.put(listener, eventType);
        return new SubscriptionHandle() {
            @Override public Class<? extends HeroEvent> getEventType() { return eventType; }
            @Override public EventListener getListener() { return listener; }
            @Override public int getPriority() { return priority; }
            // Removes the listener itself, so an old handle also cancels a later subscription of
            // the same listener.
            @Override public void unsubscribe() { listeners.remove(listener); }
        };
    }

    @Override
    public void unsubscribe(SubscriptionHandle handle) {
        handle.unsubscribe();
    }

    @Override
    public void unsubscribe(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void clear() {
        publishedEvents.clear();
        listeners.clear();
    }

    public List<HeroEvent> getPublishedEvents() {
        return List.copyOf(publishedEvents);
    }
}
