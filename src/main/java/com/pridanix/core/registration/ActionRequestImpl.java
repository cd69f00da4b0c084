/*
 * Immutable holder for one action request that stamps the wall-clock time in milliseconds when it
 * is constructed.
 */
package com.pridanix.core.registration;

import com.pridanix.api.registration.ActionContext;
import com.pridanix.api.registration.ActionRequest;
import com.pridanix.api.registration.ActionType;

/**
 * Concrete implementation of ActionRequest.
 * Represents a request to execute an optimistic action.
 */
public class ActionRequestImpl implements ActionRequest
{
    
    private final ActionType actionType;
    private final long timestamp;
    private final Object world;
    private final Object player;
    private final ActionContext context;
    
    /**
     * No argument is checked. ActionDispatcherImpl builds probe requests with a null world, player
     * and context, and ActionManagerImpl.validate() rejects a missing world or player only later.
     */
    public ActionRequestImpl(
        ActionType actionType,
        Object world,
        Object player,
        ActionContext context)
    {
        this.actionType = actionType;
        this.timestamp = System.currentTimeMillis();
        this.world = world;
        this.player = player;
        this.context = context;
    }
    
    @Override
    public ActionType getActionType()
    {
        return actionType;
    }
    
    @Override
    public long getTimestamp()
    {
        return timestamp;
    }
    
    @Override
    public Object getWorld()
    {
        return world;
    }
    
    @Override
    public Object getPlayer()
    {
        return player;
    }
    
    @Override
    public ActionContext getContext()
    {
        return context;
    }
}
