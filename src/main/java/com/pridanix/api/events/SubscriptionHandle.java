/*
 * Handle returned by subscribe, exposing event type, listener and priority, and able to
 * unsubscribe itself.
 */
package com.pridanix.api.events;

public interface SubscriptionHandle {
    Class<? extends HeroEvent> getEventType();
    EventListener getListener();
    int getPriority();
    void unsubscribe();
}
