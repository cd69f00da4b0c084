/*
 * Event that can be flagged cancelled through cancel and checked with isCancelled.
 */
package com.pridanix.api.events;

public interface CancelableEvent extends HeroEvent {
  void cancel(boolean cancel);
  boolean isCancelled();
}
