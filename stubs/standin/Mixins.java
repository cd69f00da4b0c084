// Stand-in for the Mixin transformer; not Mixin. It reads the @Mixin and @Inject annotations of the
// mixins a config lists, and the stand-in game methods call run(...) so that each handler injected
// into them runs with their arguments: at HEAD for methods, at TAIL (the constructor's end) for
// <init>. One mixin instance serves each target object, so that @Unique fields keep their values.
// As in Mixin, a handler whose parameters do not fit its target, or a required injection whose
// target method is missing, fails the load.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class Mixins {
    private record Handler(Class<?> mixin, Method method, String at, boolean cancellable) {}

    private static final Map<Class<?>, Map<String, List<Handler>>> HANDLERS = new HashMap<>();
    private static final Map<Object, Map<Class<?>, Object>> INSTANCES = new IdentityHashMap<>();

    private Mixins() {
    }

    /** Registers the @Inject handlers of every mixin the config (a classpath resource) lists. */
    static void apply(String config) throws Exception {
        JsonObject json;
        try (InputStream in = Mixins.class.getClassLoader().getResourceAsStream(config)) {
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = json.get("package").getAsString();
        int defaultRequire = json.has("injectors") ? json.getAsJsonObject("injectors").get("defaultRequire").getAsInt() : 0;
        for (String side : List.of("mixins", "client")) {
            if (!json.has(side)) {
                continue;
            }
            for (JsonElement name : json.getAsJsonArray(side)) {
                Class<?> mixin = Class.forName(pkg + "." + name.getAsString());
                for (Class<?> target : targets(mixin)) {
                    for (Method method : mixin.getDeclaredMethods()) {
                        Inject inject = method.getAnnotation(Inject.class);
                        if (inject == null) {
                            continue;
                        }
                        method.setAccessible(true);
                        // Targets match by plain name only; Mixin also takes descriptors and
                        // wildcards.
                        for (String targetMethod : inject.method()) {
                            check(target, targetMethod, method, inject.require() < 0 ? defaultRequire : inject.require());
                            HANDLERS.computeIfAbsent(target, k -> new HashMap<>())
                                .computeIfAbsent(targetMethod, k -> new ArrayList<>())
                                .add(new Handler(mixin, method, inject.at()[0].value(), inject.cancellable()));
                        }
                    }
                }
            }
        }
    }

    /** The handler takes all of the target's parameters, or none, before its callback info. */
    private static void check(Class<?> target, String name, Method handler, int require) {
        List<Class<?>> params = Arrays.asList(handler.getParameterTypes()).subList(0, handler.getParameterCount() - 1);
        boolean named = false;
        for (Executable method : name.equals("<init>") ? target.getDeclaredConstructors() : target.getDeclaredMethods()) {
            if (name.equals("<init>") || method.getName().equals(name)) {
                named = true;
                if (params.isEmpty() || params.equals(Arrays.asList(method.getParameterTypes()))) {
                    return;
                }
            }
        }
        if (named) {
            throw new IllegalStateException("Invalid handler signature: " + handler + " for " + target.getName() + "." + name);
        }
        if (require > 0) {
            throw new IllegalStateException("Critical injection failure: " + handler + " found no " + target.getName() + "." + name);
        }
    }

    /** @Mixin is kept in the class file only, so its targets are read from there. */
    @SuppressWarnings("unchecked")
    private static List<Class<?>> targets(Class<?> mixin) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = mixin.getClassLoader().getResourceAsStream(mixin.getName().replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<Class<?>> targets = new ArrayList<>();
        for (AnnotationNode annotation : node.invisibleAnnotations) {
            if (annotation.desc.equals(Type.getDescriptor(Mixin.class))) {
                for (int i = 0; i < annotation.values.size(); i += 2) {
                    if (annotation.values.get(i).equals("value")) {
                        for (Type type : (List<Type>) annotation.values.get(i + 1)) {
                            targets.add(Class.forName(type.getClassName()));
                        }
                    }
                }
            }
        }
        return targets;
    }

    /** Runs the handlers injected into this method of the target object. */
    public static void run(Object target, String method, Object... args) {
        // Handlers at any other @At point are never run, where Mixin supports many injection
        // points.
        String at = method.equals("<init>") ? "TAIL" : "HEAD";
        // Lookup uses the exact runtime class, so instances of a target's subclasses get no
        // handlers, unlike Mixin.
        for (Handler handler : HANDLERS.getOrDefault(target.getClass(), Map.of()).getOrDefault(method, List.of())) {
            if (!handler.at().equals(at)) {
                continue;
            }
            Object[] callArgs = Arrays.copyOf(args, args.length + 1);
            Class<?>[] params = handler.method().getParameterTypes();
            // Calling cancel on this callback changes nothing here; under Mixin it makes the
            // target return early.
            callArgs[args.length] = params[params.length - 1] == CallbackInfoReturnable.class
                ? new CallbackInfoReturnable<>(method, handler.cancellable())
                : new CallbackInfo(method, handler.cancellable());
            try {
                // The handler runs on a separate mixin object, not on the target itself as under
                // Mixin, so casting this to the target class would fail.
                handler.method().invoke(mixin(target, handler.mixin()), callArgs);
            } catch (InvocationTargetException e) {
                // A handler's exception is wrapped here; under Mixin it propagates unchanged.
                throw new RuntimeException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static Object mixin(Object target, Class<?> mixinClass) throws ReflectiveOperationException {
        Map<Class<?>, Object> mixins = INSTANCES.computeIfAbsent(target, k -> new HashMap<>());
        Object mixin = mixins.get(mixinClass);
        if (mixin == null) {
            var constructor = mixinClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            mixin = constructor.newInstance();
            mixins.put(mixinClass, mixin);
        }
        return mixin;
    }
}
