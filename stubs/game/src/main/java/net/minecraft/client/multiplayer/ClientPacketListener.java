package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Stand-in for the game's connection to a server: the players online, the payload channels that
 * the server offers (NeoForge's {@code hasChannel}); a payload sent reaches the server as its
 * channel and the bytes its codec wrote.
 */
public class ClientPacketListener {
    public final Set<UUID> onlinePlayers = new LinkedHashSet<>();
    public final Set<ResourceLocation> channels = new LinkedHashSet<>();
    private final BiConsumer<ResourceLocation, byte[]> toServer;

    public ClientPacketListener(BiConsumer<ResourceLocation, byte[]> toServer) {
        this.toServer = toServer;
    }

    public Collection<UUID> getOnlinePlayerIds() {
        return onlinePlayers;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type.id());
    }

    public void send(CustomPacketPayload payload) {
        toServer.accept(payload.type().id(), PayloadRegistrar.encode(payload));
    }
}
