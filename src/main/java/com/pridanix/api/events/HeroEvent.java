/*
 * Base event contract: a timestamp, whether it can be cancelled, and its PRE, EXECUTION or POST
 * phase.
 */
package com.pridanix.api.events;

public interface HeroEvent {
  long getTimestamp();

  boolean isCancelable();

  EventPhase getPhase();

  enum EventPhase {
    PRE,
    EXECUTION,
    POST
  }
}
