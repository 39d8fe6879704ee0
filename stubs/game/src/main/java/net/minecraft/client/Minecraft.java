package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

/**
 * Stand-in for the game client: one instance, made with its local player before any mod class
 * loads. The connection and the level are set while the player is on a server.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public LocalPlayer player = new LocalPlayer(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()));
    public ClientLevel level;
    public ClientPacketListener connection;
    public Screen screen;
    public final File gameDirectory = new File(System.getProperty("game.dir", "run"));
    private final ChatComponent chat = new ChatComponent();
    private final ToastManager toasts = new ToastManager();

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread gameThread = Thread.currentThread();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public ChatComponent getChat() {
        return chat;
    }

    public ToastManager getToastManager() {
        return toasts;
    }

    /** Opens a screen once it is built for the game's 854 x 480 window; null closes the open one. */
    public void setScreen(Screen screen) {
        if (screen != null) screen.init(this, 854, 480);
        this.screen = screen;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the task now on the game thread, else queues it for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** One client tick: the thread calling it is the game thread; queued tasks run first. */
    public void tick() {
        gameThread = Thread.currentThread();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (screen != null) screen.tick();
    }
}
