// Stand-in client: it plays the game's part for the mod, and no more; it is not the game. It
// loads the mods on the classpath the way Fabric does (fabric.mod.json, mixin configs, main then
// client entrypoints), then turns each typed line into one game action on the stand-in game
// classes: the intermediary-named ones for 1.21.x, the Mojang-named ones for 26.x. Server packets
// arrive on a network thread, as in the game.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2596;
import net.minecraft.class_2626;
import net.minecraft.class_2649;
import net.minecraft.class_2663;
import net.minecraft.class_309;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_634;
import net.minecraft.class_636;
import net.minecraft.class_7157;
import net.minecraft.client.MinecraftClient;
import net.minecraft.client.gui.DrawContext;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.phys.BlockHitResult;

import org.lwjgl.glfw.GLFW;

public final class StandInClient {
    private static final String USAGE = "Usage: /<command> | tick [n] | place x y z | use | attack x y z | break x y z"
        + " | click slot button pickup|quick_move|swap|clone|throw|quick_craft|pickup_all"
        + " | server block x y z state | server entity id status | server inventory slot item"
        + " | send name | disconnect | frame | key code [modifiers] | quit";
    private static final List<String> CLICK_KINDS = List.of("pickup", "quick_move", "swap", "clone", "throw", "quick_craft", "pickup_all");
    /** The game runs 20 ticks a second. */
    private static final long TICK_MILLIS = 50;

    private final boolean mojang;
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final FabricClientCommandSource source = new FabricClientCommandSource();
    // 1.21.x game (intermediary names)
    private class_310 client;
    private final class_636 interactionManager = new class_636();
    private final class_634 networkHandler = new class_634();
    private final class_1703 screenHandler = new class_1703();
    private final class_309 keyboard = new class_309();
    // 26.x game (Mojang names)
    private final MultiPlayerGameMode gameMode = new MultiPlayerGameMode();
    private final ClientPacketListener packetListener = new ClientPacketListener();
    private final AbstractContainerMenu menu = new AbstractContainerMenu();
    private final LocalPlayer localPlayer = new LocalPlayer();

    private StandInClient(boolean mojang) {
        this.mojang = mojang;
    }

    public static void main(String[] args) throws Exception {
        String version = "1.21.4";
        String extraMods = "";
        for (int i = 0; i < args.length; i += 2) {
            if (args[i].equals("--game-version") && i + 1 < args.length) {
                version = args[i + 1];
            } else if (args[i].equals("--mods") && i + 1 < args.length) {
                extraMods = args[i + 1];
            } else {
                System.out.println("Usage: StandInClient [--game-version 1.21.4|26.1] [--mods id,id]");
                System.exit(2);
            }
        }
        GameThread.start();
        Files.createDirectories(Paths.get("config"));
        Files.createDirectories(Paths.get("logs"));
        StandInClient game = new StandInClient(version.startsWith("26."));
        game.load(version, extraMods);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            if (!line.isBlank()) {
                game.handle(line.trim());
            }
        }
        game.stop();
        System.exit(0);
    }

    /** Loads every mod whose fabric.mod.json is on the classpath, as Fabric does. */
    private void load(String version, String extraMods) throws Exception {
        FabricLoader loader = FabricLoader.getInstance();
        // Only minecraft and the ids given with --mods count as present besides the mods found
        // below, each extra one at a fixed version; Fabric Loader also provides java and
        // fabricloader.
        loader.addMod("minecraft", version);
        for (String id : extraMods.split(",")) {
            if (!id.isBlank()) {
                loader.addMod(id.trim(), "1.0.0");
            }
        }
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(StandInClient.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                mods.add(mod);
                // No depends or breaks entries are checked, so a mod with unmet dependencies still
                // loads, where Fabric refuses to start.
                loader.addMod(mod.get("id").getAsString(), mod.get("version").getAsString());
            }
        }
        for (JsonObject mod : mods) {
            if (mod.has("mixins")) {
                for (JsonElement config : mod.getAsJsonArray("mixins")) {
                    // Each entry must be a plain string; Fabric also takes objects naming a config
                    // and an environment.
                    Mixins.apply(config.getAsString());
                }
            }
        }
        // One instance per entrypoint class, shared by the main and client entrypoints.
        Map<String, Object> instances = new HashMap<>();
        for (String kind : List.of("main", "client")) {
            for (JsonObject mod : mods) {
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has(kind)) {
                    continue;
                }
                for (JsonElement entry : entrypoints.getAsJsonArray(kind)) {
                    // Only class names are handled; Fabric also allows method or field references
                    // and objects naming a language adapter.
                    String name = entry.getAsString();
                    Object instance = instances.get(name);
                    if (instance == null) {
                        instance = Class.forName(name).getDeclaredConstructor().newInstance();
                        instances.put(name, instance);
                    }
                    if (kind.equals("main")) {
                        ((ModInitializer) instance).onInitialize();
                    } else {
                        ((ClientModInitializer) instance).onInitializeClient();
                    }
                }
            }
        }
        if (!mojang) {
            client = new class_310();
        }
        // Fired once, at load; Fabric API fires this event when a server's command tree arrives,
        // so again on each join.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157());
    }

    private void handle(String line) {
        if (line.startsWith("/")) {
            try {
                dispatcher.execute(line.substring(1), source);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e.getMessage());
            }
            return;
        }
        String[] words = line.split("\\s+");
        try {
            switch (words[0] + "/" + words.length) {
                case "tick/1", "tick/2" -> {
                    for (int n = words.length > 1 ? Integer.parseInt(words[1]) : 1; n > 0; n--) {
                        // Under the Mojang names no client tick is called, so a tick is only a
                        // wait.
                        if (!mojang) {
                            client.method_1574();
                        }
                        Thread.sleep(TICK_MILLIS);
                    }
                }
                case "place/4" -> {
                    if (mojang) {
                        gameMode.useItemOn(localPlayer, InteractionHand.MAIN_HAND, new BlockHitResult(blockPos(words, 1)));
                    } else {
                        interactionManager.method_2896(client.field_1724, class_1268.field_5808, new class_3965(pos(words, 1)));
                    }
                }
                case "use/1" -> {
                    if (mojang) {
                        gameMode.useItem(localPlayer, InteractionHand.MAIN_HAND);
                    } else {
                        interactionManager.method_2919(client.field_1724, class_1268.field_5808);
                    }
                }
                case "attack/4" -> {
                    if (mojang) {
                        gameMode.startDestroyBlock(blockPos(words, 1), Direction.UP);
                    } else {
                        interactionManager.method_2910(pos(words, 1), class_2350.field_11036);
                    }
                }
                case "break/4" -> {
                    if (mojang) {
                        gameMode.destroyBlock(blockPos(words, 1));
                    } else {
                        interactionManager.method_2899(pos(words, 1));
                    }
                }
                case "click/4" -> {
                    int kind = CLICK_KINDS.indexOf(words[3]);
                    if (kind < 0) {
                        throw new IllegalArgumentException();
                    }
                    int slot = Integer.parseInt(words[1]);
                    int button = Integer.parseInt(words[2]);
                    if (mojang) {
                        menu.clicked(slot, button, ContainerInput.values()[kind], localPlayer);
                    } else {
                        screenHandler.method_7593(slot, button, class_1713.values()[kind], client.field_1724);
                    }
                }
                case "server/6" -> {
                    if (!words[1].equals("block")) {
                        throw new IllegalArgumentException();
                    }
                    if (mojang) {
                        GameThread.receive(() -> packetListener.handleBlockUpdate(new ClientboundBlockUpdatePacket(blockPos(words, 2), words[5])));
                    } else {
                        GameThread.receive(() -> networkHandler.method_11136(new class_2626(pos(words, 2), words[5])));
                    }
                }
                case "server/4" -> {
                    int key = Integer.parseInt(words[2]);
                    if (words[1].equals("entity") && mojang) {
                        ClientboundEntityEventPacket packet = new ClientboundEntityEventPacket(key, Byte.parseByte(words[3]));
                        GameThread.receive(() -> packetListener.handleEntityEvent(packet));
                    } else if (words[1].equals("entity")) {
                        class_2663 packet = new class_2663(key, Byte.parseByte(words[3]));
                        GameThread.receive(() -> networkHandler.method_11148(packet));
                    } else if (words[1].equals("inventory") && mojang) {
                        GameThread.receive(() -> packetListener.handleContainerContent(new ClientboundContainerSetContentPacket(key, words[3])));
                    } else if (words[1].equals("inventory")) {
                        GameThread.receive(() -> networkHandler.method_11153(new class_2649(key, words[3])));
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
                case "send/2" -> {
                    // Nothing is sent under the Mojang names.
                    if (!mojang) {
                        networkHandler.method_52787(new class_2596<Object>() {
                            @Override
                            public String toString() {
                                return words[1];
                            }
                        });
                    }
                }
                case "disconnect/1" -> {
                    if (mojang) {
                        packetListener.close();
                    } else {
                        networkHandler.method_52781();
                    }
                }
                // The HUD is drawn only when asked, with 0 as a float tick delta; Fabric API for
                // 1.21.4 calls this every frame with a render tick counter.
                case "frame/1" -> HudRenderCallback.EVENT.invoker().onHudRender(
                    new DrawContext(MinecraftClient.getInstance(), MinecraftClient.getInstance().getWindow()), 0f);
                case "key/2", "key/3" -> {
                    // Key presses do nothing under the Mojang names.
                    if (!mojang) {
                        keyboard.method_1466(0L, Integer.parseInt(words[1]), 0, GLFW.GLFW_PRESS, words.length > 2 ? Integer.parseInt(words[2]) : 0);
                    }
                }
                default -> throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException e) {
            System.out.println(USAGE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The client's stop method, so that a hook on it runs. */
    private void stop() {
        // Under the Mojang names no stop method runs, so no hook on stopping fires.
        if (!mojang) {
            client.method_1490();
        }
    }

    private static class_2338 pos(String[] words, int from) {
        return new class_2338(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private static BlockPos blockPos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }
}
