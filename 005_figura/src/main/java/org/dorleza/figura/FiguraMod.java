package org.dorleza.figura;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

import org.dorleza.figura.avatar.AvatarManager;
import org.dorleza.figura.backend2.NetworkStuff;
import org.dorleza.figura.backend2.server.AvatarSources;
import org.dorleza.figura.backend2.server.ServerAvatarCache;
import org.dorleza.figura.config.ConfigManager;
import org.dorleza.figura.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The avatar mod's core: its logger, version, tick count and the local player.
 */
public class FiguraMod {
    public static final String MOD_ID = "figura";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    public static final Version VERSION = new Version("0.1.6");

    /** Client ticks since the mod started. */
    public static int ticks;

    private static final Deque<String> PROFILER = new ArrayDeque<>();

    /** The mod's version; anything after a {@code +} is build metadata. */
    public record Version(String string) {
        public String noBuildString() {
            int plus = string.indexOf('+');
            return plus < 0 ? string : string.substring(0, plus);
        }
    }

    /** The client side's start: the saved config, then old server cache files go. */
    public static void onClientInit() {
        ConfigManager.init();
        ServerAvatarCache.cleanup();
        LOGGER.info("Avatar mod {} started", VERSION.noBuildString());
    }

    /**
     * One client tick: the backends tick, then every online player's avatar is asked for as
     * the player renderer would, which fetches the ones not asked for yet.
     */
    public static void tick() {
        ticks++;
        NetworkStuff.tick();
        AvatarSources.tick();
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) return;
        for (UUID id : connection.getOnlinePlayerIds()) AvatarManager.getAvatarForPlayer(id);
    }

    public static void debug(String message, Object... args) {
        LOGGER.debug(message, args);
    }

    public static UUID getLocalPlayerUUID() {
        return Minecraft.getInstance().player.getUUID();
    }

    public static boolean isLocal(UUID id) {
        return getLocalPlayerUUID().equals(id);
    }

    public static void sendChatMessage(Component message) {
        Minecraft.getInstance().getChat().addMessage(message);
    }

    /** The mod's folder under the game directory. */
    public static Path getFiguraDirectory() {
        return IOUtils.getOrCreateDir(Minecraft.getInstance().gameDirectory.toPath(), MOD_ID);
    }

    /** Opens a named profiler section; sections nest until {@link #popProfiler()}. */
    public static void pushProfiler(String name) {
        PROFILER.push(name);
    }

    public static void popProfiler() {
        PROFILER.pop();
    }
}
