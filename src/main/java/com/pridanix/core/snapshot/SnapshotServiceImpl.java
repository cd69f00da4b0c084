package com.pridanix.core.snapshot;

import com.pridanix.api.registration.SnapshotManager;
import com.pridanix.api.snapshot.SnapshotHandle;
import com.pridanix.api.snapshot.SnapshotService;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link SnapshotService} backed by a {@link SnapshotManager}.
 * Tracks the handles it has handed out.
 */
public class SnapshotServiceImpl implements SnapshotService {

    private final SnapshotManager snapshotManager;
    /**
     * Keyed by the ID the manager returns.
     */
    private final ConcurrentHashMap<UUID, SnapshotHandleImpl> handles = new ConcurrentHashMap<>();

    public SnapshotServiceImpl(SnapshotManager snapshotManager) {
        this.snapshotManager = snapshotManager;
    }

    @Override
    public SnapshotHandle capture(Object target) {
        UUID id = UUID.randomUUID();
        // At its cap the manager makes no snapshot and returns null, and so does capture.
        UUID snapshotId = snapshotManager.createSnapshot(id, target, null);
        if (snapshotId == null) {
            return null;
        }
        SnapshotHandleImpl handle = new SnapshotHandleImpl(snapshotId,
                System.currentTimeMillis(), target != null ? target.getClass().getSimpleName() : "unknown");
        handles.put(snapshotId, handle);
        return handle;
    }

    @Override
    public void restore(SnapshotHandle handle) {
        if (handle == null) return;
        UUID id = handle.getId();
        // Looks up the snapshot, then releases it
        snapshotManager.getSnapshot(id);
        // restore and destroy both release the snapshot in the manager, then forget the handle.
        snapshotManager.releaseSnapshot(id);
        handles.remove(id);
    }

    @Override
    public void destroy(SnapshotHandle handle) {
        if (handle == null) return;
        UUID id = handle.getId();
        snapshotManager.releaseSnapshot(id);
        handles.remove(id);
    }

    /**
     * Implementation of SnapshotHandle.
     */
    private static class SnapshotHandleImpl implements SnapshotHandle {
        private final UUID id;
        private final long captureTime;
        private final String type;

        SnapshotHandleImpl(UUID id, long captureTime, String type) {
            this.id = id;
            this.captureTime = captureTime;
            this.type = type;
        }

        @Override
        public UUID getId() {
            return id;
        }

        @Override
        public long getCaptureTime() {
            return captureTime;
        }

        @Override
        public String getType() {
            return type;
        }
    }

    /**
     * Get the number of active snapshot handles.
     */
    public int getActiveHandleCount() {
        return handles.size();
    }

    /**
     * Release all snapshots and clear all handles.
     */
    public void clear() {
        // Iteration is weakly consistent; handles added concurrently may be missed, and clear()
        // below drops them without releasing.
        for (SnapshotHandle handle : handles.values()) {
            snapshotManager.releaseSnapshot(handle.getId());
        }
        handles.clear();
    }
}
