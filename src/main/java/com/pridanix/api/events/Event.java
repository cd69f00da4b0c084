/*
 * Marker subtype of HeroEvent, the type accepted by the generic publish overload on EventBus.
 */
package com.pridanix.api.events;

public interface Event extends HeroEvent {}
