/*
 * Unlike the game's own entry point, which parses its launch options and hands control to the game
 * loop, this one checks its arguments only for --without-server-channel and keeps control in a
 * console loop that drives ticks, screens and the HUD by hand.
 */
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import com.brinotix.lotcscholar.core.ModuleHost;
import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Stand-in for the game's start: it makes the game client, starts the mods as their loaders
 * would, starts the module host, joins the game server stand-in (without its
 * {@code figura_server:main} channel when started with {@code --without-server-channel}), then
 * reads console lines from standard input.
 */
public final class Main {
    private static final int GUI_WIDTH = 854, GUI_HEIGHT = 480;
    private static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();
    private static GameServer server;

    public static void main(String[] args) throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        startFabricMods();
        startNeoForgeMods();
        server = new GameServer(minecraft.gameDirectory.toPath().resolve("server").resolve("avatars"));
        ModuleHost.INSTANCE.start();
        server.join(true, !List.of(args).contains("--without-server-channel"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            try {
                if (!run(minecraft, line.split("\\s+"))) break;
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }

    /** Runs one console line; false once the game should stop. */
    private static boolean run(Minecraft minecraft, String[] words) throws Exception {
        if (words[0].startsWith("/")) {
            COMMANDS.execute(String.join(" ", words).substring(1), new CommandSourceStack());
            return true;
        }
        switch (words[0]) {
            case "give" -> {
                int count = words.length > 2 ? Integer.parseInt(words[2]) : 1;
                minecraft.player.getInventory().add(new ItemStack(words[1], count));
                System.out.println("gave " + count + " " + words[1]);
            }
            case "hud" -> {
                GuiGraphics graphics = new GuiGraphics(GUI_WIDTH, GUI_HEIGHT);
                HudRenderCallback.EVENT.invoker().onHudRender(graphics, 1f);
                for (GuiGraphics.DrawnString s : graphics.drawn)
                    System.out.printf("hud: \"%s\" at (%d, %d) colour 0x%06X%n", s.text(), s.x(), s.y(), s.color());
            }
            case "glade" -> ModuleHost.INSTANCE.openScreen(words[1]);
            case "screen" -> {
                if (minecraft.screen == null) {
                    System.out.println("screen: none");
                    return true;
                }
                GuiGraphics graphics = new GuiGraphics(GUI_WIDTH, GUI_HEIGHT);
                minecraft.screen.render(graphics, 0, 0, 1f);
                System.out.println("screen: " + minecraft.screen.getClass().getSimpleName());
                for (GuiGraphics.DrawnString s : graphics.drawn) System.out.println("  " + s.text());
                for (Button b : minecraft.screen.buttons)
                    System.out.println("  [" + b.getMessage().getString() + "]" + (b.active ? "" : " (inactive)"));
            }
            case "press" -> {
                String label = String.join(" ", List.of(words).subList(1, words.length));
                Button button = minecraft.screen == null ? null : minecraft.screen.buttons.stream()
                        .filter(b -> b.getMessage().getString().equals(label)).findFirst().orElse(null);
                if (button == null) System.out.println("no button " + label);
                else if (!button.active) System.out.println("button " + label + " is inactive");
                else button.onPress();
            }
            case "tick" -> {
                int n = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                // 20 ticks a second, as the game runs
                for (int i = 0; i < n; i++) {
                    Thread.sleep(50);
                    server.deliver();
                    minecraft.tick();
                    NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
                }
            }
            case "player" -> {
                UUID id = UUID.fromString(words[2]);
                if (words[1].equals("add")) server.addPlayer(id, words.length > 3 ? Path.of(words[3]) : null);
                else if (words[1].equals("remove")) server.removePlayer(id);
                else if (words[1].equals("ping")) server.ping(id, Integer.parseInt(words[3]), words.length > 4 ? words[4] : "");
                else System.out.println("usage: player add <uuid> [avatar file or folder] | player remove <uuid> | player ping <uuid> <id> <text>");
            }
            case "quit" -> {
                server.leave();
                return false;
            }
            default -> System.out.println("unknown command: " + words[0]);
        }
        return true;
    }

    /**
     * As NeoForge's loader does: in every class path root that holds a
     * {@code META-INF/neoforge.mods.toml}, the client's {@link EventBusSubscriber} classes go on the
     * mod bus or the game bus; then the registration and setup events are posted.
     */
    private static void startNeoForgeMods() throws Exception {
        // NeoForge builds a separate mod bus for each mod, but here one bus is shared by every
        // class path root found, so all their mod-bus subscribers get the same posted events.
        IEventBus modBus = BusBuilder.builder().build();
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            for (String name : classNames(url)) {
                Class<?> type = Class.forName(name, false, Main.class.getClassLoader());
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber == null || !List.of(subscriber.value()).contains(Dist.CLIENT)) continue;
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            }
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLClientSetupEvent());
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(COMMANDS));
    }

    /** The classes in the jar or folder that the metadata file lies in. */
    private static List<String> classNames(URL metadata) throws Exception {
        List<String> names = new ArrayList<>();
        if (metadata.openConnection() instanceof JarURLConnection jar) {
            jar.getJarFile().stream().map(JarEntry::getName).filter(n -> n.endsWith(".class")).forEach(names::add);
        } else {
            Path root = Path.of(metadata.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.map(p -> root.relativize(p).toString()).filter(n -> n.endsWith(".class")).forEach(names::add);
            }
        }
        return names.stream().filter(n -> !n.endsWith("module-info.class"))
                .map(n -> n.substring(0, n.length() - 6).replace('/', '.').replace('\\', '.')).toList();
    }

    /** As Fabric's loader does: the "main", then the "client" entrypoints of every fabric.mod.json. */
    private static void startFabricMods() throws Exception {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        for (String kind : new String[]{"main", "client"}) {
            for (JsonObject mod : mods) {
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has(kind)) continue;
                for (JsonElement entry : entrypoints.getAsJsonArray(kind)) {
                    // Fabric also accepts entries written as objects that name an adapter, and it
                    // calls only the interface that matches the entrypoint kind. This stub reads
                    // each entry as a plain class name with a no-argument constructor. A class
                    // that implements both interfaces has both methods called in each pass it is
                    // listed in.
                    Object instance = Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance();
                    if (instance instanceof ModInitializer main) main.onInitialize();
                    if (instance instanceof ClientModInitializer client) client.onInitializeClient();
                }
            }
        }
    }
}
