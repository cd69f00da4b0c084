/*
 * Central holder of event id strings for transaction, registry, registration, rollback,
 * configuration, diagnostic and engine events, so publishers and subscribers share one spelling.
 */
package com.pridanix.api.events;

/**
 * Event id strings, each using the pridanix: namespace prefix.
 */
public final class Events {
  /**
   * Transaction ids follow a transaction from creation through registration and pending to
   * confirmation, rollback or expiry.
   */
  public static final String TRANSACTION_CREATED = "pridanix:transaction_created";
  public static final String TRANSACTION_REGISTERED = "pridanix:transaction_registered";
  public static final String TRANSACTION_PENDING = "pridanix:transaction_pending";
  public static final String TRANSACTION_CONFIRMED = "pridanix:transaction_confirmed";
  public static final String TRANSACTION_ROLLED_BACK = "pridanix:transaction_rolled_back";
  public static final String TRANSACTION_EXPIRED = "pridanix:transaction_expired";
  public static final String ENGINE_STATE_CHANGED = "pridanix:engine_state_changed";
  public static final String REGISTRY_ENTRY_ADDED = "pridanix:registry_entry_added";
  public static final String REGISTRY_ENTRY_REMOVED = "pridanix:registry_entry_removed";
  public static final String DIAGNOSTIC_EVENT = "pridanix:diagnostic_event";
  public static final String CONFIG_CHANGED = "pridanix:config_changed";
  /**
   * Registration and rollback ids come in started/completed pairs bracketing each operation.
   */
  public static final String REGISTRATION_STARTED = "pridanix:registration_started";
  public static final String REGISTRATION_COMPLETED = "pridanix:registration_completed";
  public static final String ROLLBACK_STARTED = "pridanix:rollback_started";
  public static final String ROLLBACK_COMPLETED = "pridanix:rollback_completed";
  /**
   * Every value here is distinct, so no id string matches two constants.
   */
  public static final String ENGINE_SHUTDOWN = "pridanix:engine_shutdown";

  /**
   * Private constructor blocks instantiation because the class only exposes static constants.
   */
  private Events() {}
}
