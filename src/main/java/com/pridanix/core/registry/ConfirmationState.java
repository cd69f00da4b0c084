package com.pridanix.core.registry;

/**
 * Enumeration of possible confirmation states for a transaction entry.
 */
public enum ConfirmationState {
  /** Optimistic state - awaiting server confirmation */
  OPTIMISTIC,

  /** Confirmed - server has confirmed the state */
  CONFIRMED,

  /** Rolled back - state was reverted to original */
  ROLLED_BACK,

  /** Expired - entry exceeded TTL without confirmation */
  EXPIRED,

  /** Orphaned - entry has no associated context (orphaned transaction) */
  ORPHANED
}
