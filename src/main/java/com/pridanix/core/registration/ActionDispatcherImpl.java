/*
 * Keeps one shared map from action type to handler and drives each request through it. dispatch()
 * checks the request and lets the handler build a transaction. It then records the transaction
 * with the transaction manager, queues it, enters its optimistic state in the state registry and
 * announces it on the event bus. Later, confirm(), rollback() and cleanup() look the handler up
 * again by the transaction's type, let it keep or undo its changes, and then move the transaction
 * to CONFIRMED or ROLLED_BACK. Handlers must be registered before dispatch; a request whose type
 * has no handler gets a failed result from dispatch() rather than an exception.
 */
package com.pridanix.core.registration;

import com.pridanix.api.events.EventBus;
import com.pridanix.api.events.HeroEvent;
import com.pridanix.api.registration.ActionHandler;
import com.pridanix.api.registration.ActionRequest;
import com.pridanix.api.registration.ActionResult;
import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.RollbackStrategy;
import com.pridanix.api.registration.StateRegistry;
import com.pridanix.api.registration.TransactionManager;
import com.pridanix.api.registration.TransactionQueueManager;
import com.pridanix.api.registration.TransactionState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes action requests to the registered ActionHandler for their type and
 * passes the resulting transactions to the transaction manager, queue, state registry and event bus.
 *
 * <p>dispatch(): validate() -> createTransaction() -> register -> enqueue() -> registerOptimisticState() -> publishEvent()
 */
public class ActionDispatcherImpl
{
    
    /**
     * Keyed by each type a handler accepts: its own getActionType() and every type its canHandle()
     * takes. A later registration for the same type replaces the earlier one.
     */
    private final Map<ActionType, ActionHandler> handlers = new ConcurrentHashMap<>();
    
    private final TransactionManager transactionManager;
    private final TransactionQueueManager queueManager;
    /**
     * May be null, in which case registerOptimisticState() does nothing; the other collaborators
     * are used without a null check.
     */
    private final StateRegistry stateRegistry;
    private final EventBus eventBus;
    
    public ActionDispatcherImpl(
        TransactionManager transactionManager,
        TransactionQueueManager queueManager,
        StateRegistry stateRegistry,
        EventBus eventBus)
    {
        this.transactionManager = transactionManager;
        this.queueManager = queueManager;
        this.stateRegistry = stateRegistry;
        this.eventBus = eventBus;
    }

    /**
     * Adds one entry for the handler's own type plus one for each ActionType its canHandle()
     * accepts, so a later handler replaces this one for any type they share. Null is rejected
     * before any entry is written.
     */
    public void registerHandler(ActionHandler handler)
    {
        if (handler == null)
        {
            throw new IllegalArgumentException("handler must not be null");
        }
        handlers.put(handler.getActionType(), handler);
        // Each type is probed with a request that carries only the type, with null world, player
        // and context, so canHandle() must decide from the type alone. For BlockRegistrationSystem
        // this yields two keys, BLOCK_PLACEMENT and BLOCK_REMOVAL, both mapping to the same
        // instance.
        for (ActionType type : ActionType.values())
        {
            if (handler.canHandle(new ActionRequestImpl(type, null, null, null)))
            {
                handlers.put(type, handler);
            }
        }
    }

    public void unregisterHandler(ActionHandler handler)
    {
        // Matches by identity, so every type key pointing at this instance is dropped in one pass,
        // while an equal but different instance stays in place.
        handlers.values().removeIf(registered -> registered == handler);
    }

    /**
     * False for a null request, a null type or a type with no handler. Otherwise the mapped
     * handler's canHandle() judges the full request, so a handler can refuse a request by its
     * content as well as by its type.
     */
    public boolean validate(ActionRequest request)
    {
        if (request == null || request.getActionType() == null)
        {
            return false;
        }
        ActionHandler handler = handlers.get(request.getActionType());
        if (handler == null)
        {
            return false;
        }
        return handler.canHandle(request);
    }

    public ActionResult dispatch(ActionRequest request)
    {
        if (!validate(request))
        {
            // The message names the type, or reads "No handler available for null" when the
            // request itself was null.
            return new ActionResultImpl(false, null,
                "No handler available for " + (request != null ? request.getActionType() : null));
        }

        ActionHandler handler = handlers.get(request.getActionType());
        ActionTransaction transaction = createTransaction(request);

        // The transaction is looked up again by id right after registering, so the queue, the
        // state registry and the event all receive the instance the manager holds.
        transactionManager.register(transaction);
        transaction = transactionManager.get(transaction.getId());
        enqueue(transaction);
        registerOptimisticState(transaction);

        // For BlockRegistrationSystem, whose handle() has already published a
        // BlockRegisteredEvent, this second event follows it.
        publishEvent(new ActionDispatchedEvent(transaction, request));

        return new ActionResultImpl(true, transaction, "Dispatched successfully");
    }
    
    /**
     * Unlike dispatch(), this throws IllegalStateException when no handler is mapped, and it does
     * not call canHandle(). A caller using it directly must therefore call validate() first if it
     * needs that check.
     */
    public ActionTransaction createTransaction(ActionRequest request)
    {
        ActionHandler handler = handlers.get(request.getActionType());
        if (handler == null)
        {
            throw new IllegalStateException("No handler for " + request.getActionType());
        }
        return handler.handle(request);
    }
    
    public void enqueue(ActionTransaction transaction)
    {
        queueManager.enqueue(transaction);
    }
    
    /**
     * The registry entry is keyed by the transaction id and holds whatever
     * getOptimisticStateReference() returns at this moment. For a BlockRegistrationSystem
     * transaction, that is the BlockRegistration its handle() stored.
     */
    public void registerOptimisticState(ActionTransaction transaction)
    {
        if (stateRegistry != null)
        {
            StateRegistry.RegistryDomain domain = domainForType(transaction.getActionType());
            stateRegistry.register(transaction.getId(), transaction.getOptimisticStateReference(), domain);
        }
    }

    /**
     * A switch expression over an enum must cover every constant, so adding an ActionType requires
     * a case here, and a null type throws NullPointerException. Door, button and lever
     * interactions all go to GUI, e.g. LEVER_INTERACT -> GUI.
     */
    private StateRegistry.RegistryDomain domainForType(ActionType type)
    {
        return switch (type)
        {
            case BLOCK_PLACEMENT, BLOCK_REMOVAL -> StateRegistry.RegistryDomain.BLOCKS;
            case INVENTORY_CLICK, INVENTORY_DRAG -> StateRegistry.RegistryDomain.INVENTORY;
            case ENTITY_INTERACT, COMBAT_HIT -> StateRegistry.RegistryDomain.ENTITIES;
            case DOOR_INTERACT, BUTTON_INTERACT, LEVER_INTERACT -> StateRegistry.RegistryDomain.GUI;
        };
    }
    
    public void publishEvent(HeroEvent event)
    {
        eventBus.publish(event);
    }
    
    /**
     * An unknown id is ignored. The handler is found by the transaction's type at call time, so if
     * it was unregistered in the meantime its confirm() is skipped, but the state still becomes
     * CONFIRMED. Handler work always runs before the transition.
     */
    public void confirm(UUID transactionId)
    {
        ActionTransaction transaction = transactionManager.get(transactionId);
        if (transaction == null)
        {
            return;
        }
        ActionHandler handler = handlers.get(transaction.getActionType());
        if (handler != null)
        {
            handler.confirm(transaction);
        }
        transactionManager.transition(transactionId, TransactionState.CONFIRMED);
    }

    /**
     * Uses the same lookup as confirm(UUID) and passes the rollback strategy stored on the
     * transaction; a BlockRegistrationSystem transaction, for example, always reports ANIMATED.
     */
    public void rollback(UUID transactionId)
    {
        ActionTransaction transaction = transactionManager.get(transactionId);
        if (transaction == null)
        {
            return;
        }
        ActionHandler handler = handlers.get(transaction.getActionType());
        if (handler != null)
        {
            handler.rollback(transaction, transaction.getRollbackStrategy());
        }
        transactionManager.transition(transactionId, TransactionState.ROLLED_BACK);
    }
    
    /**
     * These overloads take the handler from the caller instead of the map. A null handler only
     * moves the state, and the transaction must be non-null because its id is read.
     */
    public void confirm(ActionHandler handler, ActionTransaction transaction)
    {
        if (handler != null)
        {
            handler.confirm(transaction);
        }
        transactionManager.transition(transaction.getId(), TransactionState.CONFIRMED);
    }
    
    public void rollback(ActionHandler handler, ActionTransaction transaction, RollbackStrategy strategy)
    {
        if (handler != null)
        {
            handler.rollback(transaction, strategy);
        }
        transactionManager.transition(transaction.getId(), TransactionState.ROLLED_BACK);
    }
    
    public void cleanup()
    {
        // Rollback all transactions in WAITING_FOR_SERVER state
        for (ActionTransaction tx : transactionManager.getAllInState(TransactionState.WAITING_FOR_SERVER))
        {
            // Each handler is looked up here, before handlers.clear() below empties the map.
            // Afterwards validate() returns false and dispatch() fails until handlers are
            // registered again.
            ActionHandler handler = handlers.get(tx.getActionType());
            if (handler != null)
            {
                handler.rollback(tx, tx.getRollbackStrategy());
            }
            transactionManager.transition(tx.getId(), TransactionState.ROLLED_BACK);
        }
        handlers.clear();
    }
    
    public Map<String, Number> collectMetrics()
    {
        Map<String, Number> metrics = new HashMap<>();
        // Each count is widened to long, so every value in the map is a Long.
        metrics.put("pending_count", (long) transactionManager.getPendingCount());
        metrics.put("confirmed_count", (long) transactionManager.getCount(TransactionState.CONFIRMED));
        metrics.put("rolled_back_count", (long) transactionManager.getCount(TransactionState.ROLLED_BACK));
        metrics.put("queue_depth", (long) queueManager.size());
        // Counts type keys, not distinct handlers: one BlockRegistrationSystem contributes 2.
        metrics.put("handler_count", (long) handlers.size());
        return metrics;
    }
    
    /**
     * Immutable outcome returned by dispatch(); a failed result carries a null transaction.
     */
    private static class ActionResultImpl implements ActionResult
    {
        private final boolean success;
        private final ActionTransaction transaction;
        private final String message;
        
        ActionResultImpl(boolean success, ActionTransaction transaction, String message)
        {
            this.success = success;
            this.transaction = transaction;
            this.message = message;
        }
        
        @Override public boolean isSuccess() { return success; }
        @Override public ActionTransaction getTransaction() { return transaction; }
        @Override public String getMessage() { return message; }
        @Override public Map<String, Object> getDiagnostics()
        {
            Map<String, Object> diag = new HashMap<>();
            diag.put("success", success);
            // Builds a fresh map on each call; transactionId is null for a failed result and
            // otherwise the id as a string.
            diag.put("transactionId", transaction != null ? transaction.getId().toString() : null);
            return diag;
        }
    }
    
    /**
     * Event published when an action is dispatched.
     */
    public static class ActionDispatchedEvent implements HeroEvent
    {
        private final ActionTransaction transaction;
        private final ActionRequest request;
        private final long timestamp;
        
        /**
         * The timestamp is taken when the event is built, which in dispatch() is right before it
         * is published.
         */
        public ActionDispatchedEvent(ActionTransaction transaction, ActionRequest request)
        {
            this.transaction = transaction;
            this.request = request;
            this.timestamp = System.currentTimeMillis();
        }
        
        public ActionTransaction getTransaction() { return transaction; }
        public ActionRequest getRequest() { return request; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        /**
         * Published only after the transaction is registered, queued and entered in the state
         * registry. It is not cancelable, so listeners can only observe it.
         */
        @Override public HeroEvent.EventPhase getPhase()
        {
            return HeroEvent.EventPhase.POST;
        }
    }
}
