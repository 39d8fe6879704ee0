package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Stand-in for NeoForge's payload registrar. It keeps each registered channel's codec and
 * handler: payloads sent become bytes through the codec, and bytes received become payloads
 * through it before the handler runs.
 */
public class PayloadRegistrar {
    private record Channel<T extends CustomPacketPayload>(StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    private static final Map<ResourceLocation, Channel<?>> CHANNELS = new ConcurrentHashMap<>();

    public PayloadRegistrar optional() {
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        CHANNELS.put(type.id(), new Channel<>(codec, handler));
        return this;
    }

    /** The payload's bytes as its channel's codec writes them. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> byte[] encode(T payload) {
        Channel<T> channel = (Channel<T>) CHANNELS.get(payload.type().id());
        ByteBuf buf = Unpooled.buffer();
        channel.codec().encode(new FriendlyByteBuf(buf), payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }

    /** Bytes that arrived on a channel: decoded by its codec and handed to its handler. */
    public static void receive(ResourceLocation id, byte[] bytes) {
        receive(CHANNELS.get(id), bytes);
    }

    private static <T extends CustomPacketPayload> void receive(Channel<T> channel, byte[] bytes) {
        if (channel == null) return;
        channel.handler().handle(channel.codec().decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes))), new IPayloadContext());
    }
}
