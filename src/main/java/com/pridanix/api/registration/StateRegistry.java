/*
 * Contract storing predicted state per transaction id, tagged with a RegistryDomain so lookupAll
 * can fetch one domain's states; entries are updated, confirmed, rolled back or removed by id.
 */
package com.pridanix.api.registration;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * Registry tracking locally predicted state per transaction.
 */
public interface StateRegistry {
    void register(UUID transactionId, Object state, RegistryDomain domain);
    Object lookup(UUID transactionId);
    Collection<Object> lookupAll(RegistryDomain domain);
    boolean contains(UUID transactionId);
    void update(UUID transactionId, Object newState);
    void confirm(UUID transactionId);
    void rollback(UUID transactionId);
    void remove(UUID transactionId);
    void cleanup(int maxAgeTicks);
    void onDisconnect();
    Map<String, Number> getStatistics();

    /**
     * Area of game state an entry belongs to, the grouping key for lookupAll.
     */
    enum RegistryDomain {
        BLOCKS,
        ENTITIES,
        INVENTORY,
        GUI,
        EFFECTS,
        DEBUG
    }
}
