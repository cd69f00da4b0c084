/*
 * Tracks inventory click and drag actions as transactions. handle captures the affected slots and
 * works out deltas from them. It then renders the deltas and stores slots and deltas under a fresh
 * random id. The two maps share that id as key. confirm drops both entries, and rollback first
 * restores the captured slots and then drops them, so either call ends the bookkeeping for a
 * transaction. The transaction object that handle returns looks up the deltas in the map on each
 * call, so after confirm or rollback its optimistic state reference returns null.
 */
package com.pridanix.core.registration;

import com.pridanix.api.registration.ActionHandler;
import com.pridanix.api.registration.ActionRequest;
import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.RollbackStrategy;
import com.pridanix.api.registration.TransactionState;
import com.pridanix.core.transaction.TimeoutManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InventoryRegistrationSystem implements ActionHandler {

    /**
     * Deltas per transaction id; the transaction's optimistic state reference reads this map on
     * each call.
     */
    private final Map<UUID, List<SlotDelta>> slotDeltas = new ConcurrentHashMap<>();
    /**
     * Slot contents keyed by slot index, per transaction id. rollback restores from here; when the
     * entry is missing, rollback only clears the deltas.
     */
    private final Map<UUID, Map<Integer, Object>> slotSnapshots = new ConcurrentHashMap<>();
    /**
     * Built with Set.of, so it cannot change and canHandle refuses every other action type.
     */
    private static final Set<ActionType> SUPPORTED_ACTIONS = Set.of(ActionType.INVENTORY_CLICK, ActionType.INVENTORY_DRAG);

    @Override
    public ActionType getActionType() {
        // Only INVENTORY_CLICK is reported here, even though canHandle also accepts
        // INVENTORY_DRAG. A map keyed by this value files the handler under clicks alone; the
        // dispatcher files it under both.
        return ActionType.INVENTORY_CLICK;
    }

    @Override
    public boolean canHandle(ActionRequest request) {
        // Sets made by Set.of throw NullPointerException from contains(null), so a request whose
        // action type is null fails here instead of answering false.
        return SUPPORTED_ACTIONS.contains(request.getActionType());
    }

    @Override
    public ActionTransaction handle(ActionRequest request) {
        // A new random id per call, so two identical requests get separate snapshot and delta
        // entries.
        UUID transactionId = UUID.randomUUID();

        // 1. Capture affected slots before modification
        Map<Integer, Object> slots = captureSlotState(request);
        // Stored before the deltas are computed and rendered, so rollback can already find the
        // slots under this id.
        slotSnapshots.put(transactionId, slots);

        // 2. Simulate click to determine deltas
        List<SlotDelta> deltas = simulateClick(request, slots);
        slotDeltas.put(transactionId, deltas);

        // 3. Render immediately
        updateSlotVisuals(request, deltas);

        // The slots map is exposed as the previous-state snapshot, and the request's context, which
        // names the clicked slot, as the context snapshot.
        return createTransaction(transactionId, request, slots);
    }

    @Override
    public void confirm(ActionTransaction transaction) {
        // Clean up snapshots on confirmation
        slotSnapshots.remove(transaction.getId());
        // Removing an absent id changes nothing, so a second confirm, or a confirm after rollback,
        // has no further effect.
        slotDeltas.remove(transaction.getId());
    }

    @Override
    public void rollback(ActionTransaction transaction, RollbackStrategy strategy) {
        // A null entry means the transaction was already confirmed or rolled back, or did not come
        // from handle; then nothing is restored.
        Map<Integer, Object> slots = slotSnapshots.get(transaction.getId());
        if (slots != null) {
            restoreSlotState(slots);
        }
        slotSnapshots.remove(transaction.getId());
        slotDeltas.remove(transaction.getId());
    }

    // Stub methods
    private Map<Integer, Object> captureSlotState(ActionRequest request) {
        return new ConcurrentHashMap<>();
    }

    private List<SlotDelta> simulateClick(ActionRequest request, Map<Integer, Object> currentSlots) {
        return new ArrayList<>();
    }

    private void updateSlotVisuals(ActionRequest request, List<SlotDelta> deltas) {
    }

    private void restoreSlotState(Map<Integer, Object> slots) {
    }

    /**
     * The anonymous transaction captures the id, the request and the slots map. It looks up deltas
     * in the shared map on each call, and returns fixed values for tick, state, player, priority,
     * flags, sequence and packet.
     */
    private ActionTransaction createTransaction(UUID id, ActionRequest request, Map<Integer, Object> slots) {
        return new ActionTransaction() {
            @Override
            public UUID getId() {
                return id;
            }

            @Override
            public ActionType getActionType() {
                return request.getActionType();
            }

            @Override
            public long getCreationTick() {
                return 0;
            }

            @Override
            public long getCreationTimeNanos() {
                return System.nanoTime();
            }

            @Override
            public TransactionState getState() {
                return TransactionState.CREATED;
            }

            @Override
            public String getWorldId() {
                // The world id is the dimension of the request context, read on each call rather
                // than stored.
                return request.getContext().getDimension();
            }

            @Override
            public String getPlayerId() {
                return "";
            }

            @Override
            public Object getContextSnapshot() {
                return request.getContext();
            }

            @Override
            public Object getPreviousStateSnapshot() {
                return slots;
            }

            @Override
            public Object getOptimisticStateReference() {
                // Null once confirm or rollback has removed the entry for this id.
                return slotDeltas.get(id);
            }

            @Override
            public int getTimeoutTicks() {
                return TimeoutManagerImpl.DEFAULT_TIMEOUT_TICKS;
            }

            @Override
            public int getPriority() {
                return 0;
            }

            @Override
            public int getFlags() {
                return 0;
            }

            @Override
            public RollbackStrategy getRollbackStrategy() {
                return RollbackStrategy.INSTANT;
            }

            @Override
            public String getDiagnosticsTag() {
                return "inventory_registration";
            }

            @Override
            public long getSequenceNumber() {
                return 0;
            }

            @Override
            public Object getOriginatingPacket() {
                return null;
            }
        };
    }
}
