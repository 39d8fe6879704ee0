package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for the game's start: it makes the game client, starts the mods as their loaders
 * would, then reads console lines from standard input.
 */
public final class Main {
    private static final int GUI_WIDTH = 854, GUI_HEIGHT = 480;

    public static void main(String[] args) throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        startFabricMods();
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
    private static boolean run(Minecraft minecraft, String[] words) {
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
            case "tick" -> {
                int n = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < n; i++) minecraft.tick();
            }
            case "quit" -> {
                return false;
            }
            default -> System.out.println("unknown command: " + words[0]);
        }
        return true;
    }

    /** As Fabric's loader does: the "main", then the "client" entrypoints of every fabric.mod.json. */
    private static void startFabricMods() throws Exception {
        var mods = Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"));
        for (String kind : new String[]{"main", "client"}) {
            for (URL url : mods) {
                JsonObject mod;
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mod = JsonParser.parseReader(reader).getAsJsonObject();
                }
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has(kind)) continue;
                for (JsonElement entry : entrypoints.getAsJsonArray(kind)) {
                    Object instance = Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance();
                    if (instance instanceof ModInitializer main) main.onInitialize();
                    if (instance instanceof ClientModInitializer client) client.onInitializeClient();
                }
            }
        }
    }
}
