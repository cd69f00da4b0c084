package com.pridanix.mixin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Central registry for PridaNix Mixin injection points.
 *
 * <p>Injection points recorded here enable runtime discovery of which classes/methods
 * PridaNix hooks into.
 *
 * <p>All injections target method {@code HEAD} or specific parameter conditions,
 * use {@code require=0} (optional) to fail gracefully when the target is missing,
 * and avoid modifying existing return values or control flow.
 */
public final class MixinInjectionRegistry {

    /**
     * A CopyOnWriteArrayList lets record, clear and the readers run on different threads.
     * Iteration works on a snapshot and never throws a concurrent modification exception.
     */
    private static final List<InjectionPoint> INJECTIONS = new CopyOnWriteArrayList<>();

    private MixinInjectionRegistry() {}

    /**
     * Records an injection point in the global registry.
     *
     * @param targetClass   fully qualified target class name
     * @param targetMethod  target method simple name
     * @param mappingName   intermediary mapping (e.g. method_2274)
     * @param injectionType "HEAD" or specific selector
     * @param reason        why this injection exists (e.g. "Action capture point")
     */
    public static void record(String targetClass, String targetMethod,
                              String mappingName, String injectionType, String reason) {
        // Duplicates are kept, so recording the same point twice yields two entries. No argument
        // is checked for null.
        INJECTIONS.add(new InjectionPoint(targetClass, targetMethod, mappingName, injectionType, reason));
    }

    /**
     * Gets all registered injection points.
     *
     * @return unmodifiable list of injection points
     */
    public static List<InjectionPoint> getAllInjections() {
        // The list is copied before it is wrapped. Callers get a snapshot that later record or
        // clear calls do not change.
        return Collections.unmodifiableList(new ArrayList<>(INJECTIONS));
    }

    /**
     * Clears all injection records.
     */
    public static void clear() {
        INJECTIONS.clear();
    }

    /**
     * Gets injection points by target class.
     *
     * @param className target class name to match exactly
     * @return unmodifiable list of matching injection points
     */
    public static List<InjectionPoint> getByTargetClass(String className) {
        List<InjectionPoint> result = new ArrayList<>();
        for (InjectionPoint ip : INJECTIONS) {
            // The match is exact and case-sensitive. A null className matches no entry that has a
            // non-null targetClass.
            if (ip.targetClass.equals(className)) {
                result.add(ip);
            }
        }
        return Collections.unmodifiableList(result);
    }

    // =========================================================================
    // Data record
    // =========================================================================

    public record InjectionPoint(
        String targetClass,   // com.mojang.blaze3d.platform.WindowEventHandler
        String targetMethod,  // onClose
        String mappingName,   // method_xxxx (intermediary)
        String injectionType, // HEAD, RETURN, @At("INVOKE"...)
        String reason         // Human-readable reason
    ) {}
}
