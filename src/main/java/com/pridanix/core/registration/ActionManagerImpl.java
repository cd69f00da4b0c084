/*
 * Turns raw inputs into ActionRequestImpl objects and builds ActionTransactionImpl transactions
 * from requests that name a type, world and player, numbering them with one counter.
 * createAction() only builds the transaction. registerTransaction() is the separate step that
 * moves it to QUEUED in the transaction manager.
 */
package com.pridanix.core.registration;

import com.pridanix.api.registration.ActionContext;
import com.pridanix.api.registration.ActionManager;
import com.pridanix.api.registration.ActionRequest;
import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.RollbackStrategy;
import com.pridanix.api.registration.TransactionManager;
import com.pridanix.api.registration.TransactionState;
import com.pridanix.core.transaction.ActionTransactionImpl;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Concrete implementation of ActionManager.
 * Builds requests and creates transactions from validated requests.
 */
public class ActionManagerImpl implements ActionManager
{

    private final TransactionManager transactionManager;
    /**
     * Counts only requests that passed validate(). Its value after incrementing becomes each
     * transaction's sequence number, so numbering starts at 1 and stays unique per instance even
     * when several threads call createAction().
     */
    private final AtomicLong createdCounter = new AtomicLong(0);

    public ActionManagerImpl(TransactionManager transactionManager)
    {
        this.transactionManager = transactionManager;
    }

    @Override
    public ActionTransaction createAction(ActionRequest request)
    {
        if (!validate(request))
        {
            throw new IllegalArgumentException("Invalid action request: " + request);
        }

        // The counter moves before the build, so a failure inside the builder still uses up a
        // number.
        long seq = createdCounter.incrementAndGet();
        UUID id = UUID.randomUUID();

        // Most fields are fixed defaults: tick 0, a 20-tick timeout, priority 0, no flags and
        // INSTANT rollback. World and player are stored as their toString() values.
        ActionTransactionImpl txn = new ActionTransactionImpl.Builder()
            .id(id)
            .actionType(request.getActionType())
            .creationTick(0L)
            .creationTimeNanos(System.nanoTime())
            .worldId(request.getWorld() != null ? request.getWorld().toString() : "default")
            .playerId(request.getPlayer() != null ? request.getPlayer().toString() : "unknown")
            .contextSnapshot(request.getContext())
            .previousStateSnapshot(null)
            .optimisticStateReference(null)
            .timeoutTicks(20)
            .priority(0)
            .flags(0)
            .rollbackStrategy(RollbackStrategy.INSTANT)
            .diagnosticsTag("")
            .sequenceNumber(seq)
            .build();

        return txn;
    }

    /**
     * Requires a type, a world and a player; the context may be null.
     */
    @Override
    public boolean validate(ActionRequest request)
    {
        if (request == null) return false;
        if (request.getActionType() == null) return false;
        if (request.getWorld() == null) return false;
        if (request.getPlayer() == null) return false;
        return true;
    }

    @Override
    public void registerTransaction(ActionTransaction transaction)
    {
        if (transactionManager != null)
        {
            transactionManager.transition(transaction.getId(), TransactionState.QUEUED);
        }
    }

    /**
     * Expects (ActionType, world[, player[, ActionContext]]). The first element is cast, so any
     * other type throws ClassCastException, and a fourth element that is not an ActionContext
     * becomes a null context. For example, buildRequest(BLOCK_PLACEMENT, world) gives a request
     * with no player, which createAction() then rejects.
     */
    @Override
    public ActionRequest buildRequest(Object... inputs)
    {
        if (inputs == null || inputs.length < 2)
        {
            throw new IllegalArgumentException("At least actionType and world required");
        }
        ActionType actionType = (ActionType) inputs[0];
        Object world = inputs[1];
        Object player = inputs.length > 2 ? inputs[2] : null;
        ActionContext context = inputs.length > 3 && inputs[3] instanceof ActionContext
            ? (ActionContext) inputs[3] : null;
        return new ActionRequestImpl(actionType, world, player, context);
    }

    @Override
    public int getCreatedCount()
    {
        // Narrows the long counter to int, so after Integer.MAX_VALUE creations the result wraps.
        return (int) createdCounter.get();
    }
}
