/*
 * Holds the event type, listener, priority and id of one subscription on an EventBusImpl.
 * unsubscribe calls the bus with only the event type and id, and sets a flag so later calls do
 * nothing.
 */
package com.pridanix.core.services;

import com.pridanix.api.events.EventListener;
import com.pridanix.api.events.HeroEvent;
import com.pridanix.api.events.SubscriptionHandle;

/**
 * Implementation of {@link SubscriptionHandle}.
 *
 * <p>Holds a subscription on an {@link EventBusImpl}; {@link #unsubscribe()}
 * removes it from the bus, at most once.
 */
public class SubscriptionHandleImpl implements SubscriptionHandle {

    private final EventBusImpl eventBus;
    private final Class<?> eventType;
    private final EventListener listener;
    private final int priority;
    private final long id;
    /**
     * Plain field with no synchronization, so two threads calling unsubscribe at once can both
     * pass the check.
     */
    private boolean unsubscribed = false;

    public SubscriptionHandleImpl(
            EventBusImpl eventBus,
            Class<?> eventType,
            EventListener listener,
            int priority,
            long id
    ) {
        this.eventBus = eventBus;
        this.eventType = eventType;
        this.listener = listener;
        this.priority = priority;
        this.id = id;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<? extends HeroEvent> getEventType() {
        // Unchecked cast: it is correct only if the creator passed a HeroEvent subtype as
        // eventType.
        return (Class<? extends HeroEvent>) eventType;
    }

    @Override
    public EventListener getListener() {
        return listener;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void unsubscribe() {
        if (!unsubscribed) {
            unsubscribed = true;
            // The bus finds the entry by type and id; the listener and priority are not used for
            // removal.
            eventBus.unsubscribe(eventType, id);
        }
    }
}
