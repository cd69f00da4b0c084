/*
 * Tracks the open container screen and records a snapshot for inventory actions so they can be
 * rolled back. handle stores a snapshot of currentScreen under a random transaction id, publishes
 * a GuiInteractionEvent and returns a transaction view. confirm drops the snapshot, while rollback
 * restores currentScreen from it and then drops it. Separately, registerScreenOpen stores an
 * expected screen and sets serverScreenExpected, onServerScreenOpen consumes that flag, and
 * onContainerClose clears the screen, the flag and all pending entries. handle calls
 * eventBus.publish directly, so the constructor argument must be non-null.
 */
package com.pridanix.core.registration;

import com.pridanix.api.events.EventBus;
import com.pridanix.api.events.HeroEvent;
import com.pridanix.api.registration.ActionHandler;
import com.pridanix.api.registration.ActionRequest;
import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.RollbackStrategy;
import com.pridanix.api.registration.TransactionState;
import com.pridanix.core.transaction.TimeoutManagerImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sistema de registro de interacciones con GUI.
 */
public class GuiRegistrationSystem implements ActionHandler {
    
    /**
     * canHandle also accepts LEVER_INTERACT through isScreenAction, although it is not in this
     * set.
     */
    private static final Set<ActionType> SUPPORTED_ACTIONS = Set.of(
        ActionType.INVENTORY_CLICK,
        ActionType.INVENTORY_DRAG
    );
    
    /**
     * Lowercase substrings for isScreenSupported; they equal the ScreenType constant names in
     * lowercase, so text such as CRAFTING_TABLE matches.
     */
    private static final Set<String> SUPPORTED_SCREENS = Set.of(
        "chest", "barrel", "hopper", "furnace", "crafting_table", "anvil", "player_inventory"
    );

    
    /**
     * Snapshot per transaction id, kept until confirm or rollback removes it.
     */
    private final Map<UUID, GuiSnapshot> snapshots = new ConcurrentHashMap<>();
    /**
     * Keyed by the ids that registerScreenOpen returns, and emptied only by onContainerClose.
     */
    private final Map<UUID, Object> pendingScreens = new ConcurrentHashMap<>();
    
    private final EventBus eventBus;
    /**
     * Plain field that each snapshot copies; rollback writes it back, and the screen-open and
     * close methods replace or clear it.
     */
    private Object currentScreen;
    /**
     * Armed by registerScreenOpen and cleared by onServerScreenOpen, closeRegisteredScreen and
     * onContainerClose.
     */
    private boolean serverScreenExpected;
    
    public GuiRegistrationSystem(EventBus eventBus) {
        this.eventBus = eventBus;
    }
    
    @Override
    public ActionType getActionType() {
        return ActionType.INVENTORY_CLICK;
    }
    
    @Override
    public boolean canHandle(ActionRequest request) {
        return SUPPORTED_ACTIONS.contains(request.getActionType()) ||
               isScreenAction(request);
    }
    
    /**
     * Treating LEVER_INTERACT as a screen action is what lets canHandle accept it.
     */
    private boolean isScreenAction(ActionRequest request) {
        return request.getActionType() == ActionType.LEVER_INTERACT;
    }
    
    @Override
    public ActionTransaction handle(ActionRequest request) {
        UUID transactionId = UUID.randomUUID();
        
        GuiSnapshot snapshot = captureSnapshot(request);
        snapshots.put(transactionId, snapshot);
        
        // Published on every handle call; the event holds the same snapshot object that rollback
        // later reads.
        eventBus.publish(new GuiInteractionEvent(transactionId, request, snapshot));
        
        return createTransaction(transactionId, request);
    }
    
    @Override
    public void confirm(ActionTransaction transaction) {
        snapshots.remove(transaction.getId());
    }
    
    @Override
    public void rollback(ActionTransaction transaction, RollbackStrategy strategy) {
        // No snapshot means confirm or an earlier rollback already ran, so currentScreen is left
        // unchanged.
        GuiSnapshot snapshot = snapshots.get(transaction.getId());
        if (snapshot != null) {
            restoreSnapshot(snapshot, strategy);
            snapshots.remove(transaction.getId());
        }
    }
    
    /**
     * Unsupported screens return null without changing any state; a screen whose text is CHEST
     * gets a new id, is stored, and arms serverScreenExpected.
     */
    public UUID registerScreenOpen(Object screenType) {
        if (!isScreenSupported(screenType)) {
            return null;
        }
        
        UUID id = UUID.randomUUID();
        pendingScreens.put(id, screenType);
        serverScreenExpected = true;
        
        return id;
    }
    
    /**
     * Lowercases the object's text and checks substrings, so text such as LARGE_CHEST matches
     * chest.
     */
    public boolean isScreenSupported(Object screen) {
        if (screen == null) return false;
        
        String name = screen.toString().toLowerCase();
        return SUPPORTED_SCREENS.stream().anyMatch(name::contains);
    }
    
    /**
     * After registerScreenOpen, the server's screen is adopted and the flag is cleared. Otherwise
     * closeRegisteredScreen runs first and then the screen is adopted, so in both cases
     * currentScreen ends as the server's screen.
     */
    public void onServerScreenOpen(Object screen) {
        if (serverScreenExpected) {
            currentScreen = screen;
            serverScreenExpected = false;
        } else {
            closeRegisteredScreen();
            currentScreen = screen;
        }
    }
    
    public void onContainerClose() {
        currentScreen = null;
        serverScreenExpected = false;
        // Removing entries while iterating keySet is allowed on a ConcurrentHashMap, whose weakly
        // consistent iterators do not throw ConcurrentModificationException.
        for (UUID id : pendingScreens.keySet()) {
            pendingScreens.remove(id);
        }
    }
    
    /**
     * Clears the screen and the flag but leaves pendingScreens untouched, unlike onContainerClose.
     */
    public void closeRegisteredScreen() {
        currentScreen = null;
        serverScreenExpected = false;
    }
    
    /**
     * Only the current screen is captured; cursor stack and recipe are null, and the slot map is a
     * new, empty, mutable HashMap.
     */
    private GuiSnapshot captureSnapshot(ActionRequest request) {
        return new GuiSnapshot(
            currentScreen,
            null,
            new HashMap<>(),
            null
        );
    }
    
    private void restoreSnapshot(GuiSnapshot snapshot, RollbackStrategy strategy) {
        // Restores only currentScreen; the strategy argument is not consulted.
        currentScreen = snapshot.currentScreen();
    }
    
    private ActionTransaction createTransaction(UUID id, ActionRequest request) {
        return new ActionTransaction() {
            private final long creationTimeNanos = System.nanoTime();

            @Override public UUID getId() { return id; }
            @Override public ActionType getActionType() { return request.getActionType(); }
            @Override public long getCreationTick() { return 0; }
            @Override public long getCreationTimeNanos() { return creationTimeNanos; }
            @Override public TransactionState getState() { return TransactionState.CREATED; }
            @Override public String getWorldId() { return request.getContext().getDimension(); }
            @Override public String getPlayerId() { return ""; }
            @Override public Object getContextSnapshot() { return request.getContext(); }
            @Override public Object getPreviousStateSnapshot() { return snapshots.get(id); }
            @Override public Object getOptimisticStateReference() { return pendingScreens.get(id); }
            @Override public int getTimeoutTicks() { return TimeoutManagerImpl.DEFAULT_TIMEOUT_TICKS; }
            @Override public int getPriority() { return 0; }
            @Override public int getFlags() { return 0; }
            // Reports INSTANT, whereas entity transactions report ANIMATED.
            @Override public RollbackStrategy getRollbackStrategy() { return RollbackStrategy.INSTANT; }
            @Override public String getDiagnosticsTag() { return "gui_registration"; }
            @Override public long getSequenceNumber() { return 0; }
            @Override public Object getOriginatingPacket() { return null; }
        };
    }
    
    public Object getCurrentScreen() {
        return currentScreen;
    }
    
    public record GuiSnapshot(
        Object currentScreen,
        Object cursorStack,
        Map<Integer, Object> modifiedSlots,
        Object selectedRecipe
    ) {}
    
    public static class GuiInteractionEvent implements HeroEvent {
        private final UUID transactionId;
        private final ActionRequest request;
        private final GuiSnapshot snapshot;
        private final long timestamp;
        
        public GuiInteractionEvent(UUID transactionId, ActionRequest request, GuiSnapshot snapshot) {
            this.transactionId = transactionId;
            this.request = request;
            this.snapshot = snapshot;
            // Wall-clock milliseconds taken when the event is constructed.
            this.timestamp = System.currentTimeMillis();
        }
        
        public UUID getTransactionId() { return transactionId; }
        public ActionRequest getRequest() { return request; }
        public GuiSnapshot getSnapshot() { return snapshot; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
    }
    
    public enum ScreenType {
        CHEST, BARREL, HOPPER, FURNACE, CRAFTING_TABLE, ANVIL, PLAYER_INVENTORY
    }
}
