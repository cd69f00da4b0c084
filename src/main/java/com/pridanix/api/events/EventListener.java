/*
 * Single-method callback that receives a HeroEvent; being functional, it can be written as a
 * lambda.
 */
package com.pridanix.api.events;

@FunctionalInterface
public interface EventListener {
    void onEvent(HeroEvent event);
}
