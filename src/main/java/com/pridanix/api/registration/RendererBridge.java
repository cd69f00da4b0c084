/*
 * Contract for drawing optimistic blocks and entities, rollback animations and a debug overlay,
 * kept apart from state reconciliation, with clearTemporaryVisuals for dropping transient visuals.
 */
package com.pridanix.api.registration;

import java.util.Map;

/**
 * Client renderer interface isolating visuals from state reconciliation.
 */
public interface RendererBridge {
    void renderOptimisticBlock(Object world, Object position, float delta);
    void renderOptimisticEntity(Object entity, float delta);
    void renderRollbackAnimation(Object transaction, RollbackStrategy strategy, float delta);
    void renderDebugOverlay(Map<String, Object> debugState);
    void clearTemporaryVisuals();
    boolean isEnabled();
}
