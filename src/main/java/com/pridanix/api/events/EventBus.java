/*
 * Publish/subscribe contract: a listener subscribes to an event class with an integer priority and
 * gets a handle for unsubscribing; the constants mark priorities from -256 to 256 around NORMAL at
 * 0.
 */
package com.pridanix.api.events;

public interface EventBus {
    int EARLIEST = -256;
    int EARLY = -128;
    int NORMAL = 0;
    int LATE = 128;
    int LAST = 256;
    
    void publish(HeroEvent event);
    <T extends Event> void publish(T event);
    <T extends HeroEvent> SubscriptionHandle subscribe(Class<T> eventType, EventListener listener, int priority);
    void unsubscribe(SubscriptionHandle handle);
    void unsubscribe(EventListener listener);
    void clear();
}
