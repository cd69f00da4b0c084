package com.pridanix.core.deps;

import com.pridanix.api.deps.DependencyResolver;
import com.pridanix.api.loader.ModuleDescriptor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DependencyResolverImpl implements DependencyResolver {

    private final Map<String, ModuleDescriptor> registry = new ConcurrentHashMap<>();
    private final Set<String> unresolved = ConcurrentHashMap.newKeySet();
    private final List<ModuleDescriptor> resolutionOrder = Collections.synchronizedList(new ArrayList<>());

    /**
     * Registers the descriptor, then replaces the previous unresolved set and order, so only the
     * latest call's result is kept. Dependencies must already be registered through
     * registerModule() or an earlier resolve(). Returns false if any dependency id is unknown or a
     * cycle is reported.
     */
    @Override
    public boolean resolve(ModuleDescriptor descriptor) {
        registry.put(descriptor.getId(), descriptor);
        unresolved.clear();
        resolutionOrder.clear();

        try {
            Set<String> visited = new HashSet<>();
            Deque<String> stack = new ArrayDeque<>();
            topologicalSort(descriptor.getId(), visited, stack);
            // Deque iterates from the most recently pushed module
            for (String id : stack) {
                // Each module is added after its dependencies. With A depending on B and B on C, the
                // visits go A, B, C and the order lists C, B, A. Missing ids are never added, so
                // the order still holds every module that was found.
                resolutionOrder.add(registry.get(id));
            }
            return unresolved.isEmpty();
        } catch (IllegalStateException e) {
            // Cycle detected
            unresolved.add(descriptor.getId());
            return false;
        }
    }

    private void topologicalSort(String id, Set<String> visited, Deque<String> stack) {
        // An id visited but not yet added is still on the path being walked: a cycle. A module
        // reached again by another path, as in a diamond, is already added.
        if (visited.contains(id) && !stack.contains(id) && !unresolved.contains(id)) {
            throw new IllegalStateException("Cycle detected involving module: " + id);
        }
        if (visited.contains(id)) return;
        visited.add(id);

        ModuleDescriptor desc = registry.get(id);
        // Unknown ids are recorded and not descended into.
        if (desc == null) {
            unresolved.add(id);
            return;
        }

        for (String dep : desc.getDependencies()) {
            topologicalSort(dep, visited, stack);
        }
        stack.addLast(id);
    }

    @Override
    public Set<String> getUnresolved() {
        return Collections.unmodifiableSet(unresolved);
    }

    @Override
    public List<ModuleDescriptor> getResolutionOrder() {
        return Collections.unmodifiableList(resolutionOrder);
    }

    /**
     * Register a module in the resolver's known set.
     */
    public void registerModule(ModuleDescriptor descriptor) {
        registry.put(descriptor.getId(), descriptor);
    }

    /**
     * Clear all state.
     */
    public void clear() {
        registry.clear();
        unresolved.clear();
        resolutionOrder.clear();
    }
}
