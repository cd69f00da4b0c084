/*
 * Objects whose leftover state the pool clears through reset on release.
 */
package com.pridanix.core.pool;

public interface PooledObject {
    void reset();
}
