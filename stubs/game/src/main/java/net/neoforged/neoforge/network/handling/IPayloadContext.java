package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

/** Stand-in for NeoForge's payload context: work handed to it runs on the game thread. */
public class IPayloadContext {
    public CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Minecraft.getInstance().execute(() -> {
            task.run();
            done.complete(null);
        });
        return done;
    }
}
