/*
 * Wires the mod into NeoForge's client lifecycle. Client setup starts the mod. Payload
 * registration installs the transport that ServerAvatarSource uses to send frames, and registers
 * an optional two-way channel whose incoming frames are queued onto the client thread before
 * ServerAvatarSource.onPayload sees them. The nested game-bus handlers pass ticks to FiguraMod and
 * pass login, logout and level unload to ServerAvatarSource. They also add the server commands
 * under the client command "figura". ServerAvatarSource.transport is shared static state and stays
 * unset until the payload registration event has run.
 */
package org.dorleza.figura.neoforge;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.dorleza.figura.FiguraMod;
import org.dorleza.figura.backend2.server.ServerAvatarSource;
import org.dorleza.figura.backend2.server.ServerCommands;
import org.dorleza.figura.backend2.server.ServerTransport;
import org.dorleza.figura.server.protocol.FiguraServerProtocol;
import org.dorleza.figura.utils.FiguraClientCommandSource;

/**
 * The avatar mod's start on NeoForge: client setup, the server avatar channel and its transport,
 * and the game events that drive the mod.
 */
@EventBusSubscriber(modid = "figura", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class FiguraModClientNeoForge {
    /** One frame of the server avatar protocol on {@code figura_server:main}. */
    public record FramePayload(byte[] frame) implements CustomPacketPayload {
        /**
         * The id comes from the protocol's namespace and path constants; canSend checks this same
         * TYPE, so the sender and the registration always agree on the channel.
         */
        public static final Type<FramePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                FiguraServerProtocol.CHANNEL_NAMESPACE, FiguraServerProtocol.CHANNEL_PATH));
        // The frame is the whole payload body.
        public static final StreamCodec<FriendlyByteBuf, FramePayload> CODEC = StreamCodec.of(
                (b, p) -> b.writeBytes(p.frame),
                b -> {
                    // The decoder takes every readable byte, so a frame has no length prefix; an
                    // empty body decodes to a zero-length frame, and the writer mirrors this by
                    // writing the raw bytes.
                    byte[] frame = new byte[b.readableBytes()];
                    b.readBytes(frame);
                    return new FramePayload(frame);
                });

        @Override
        public Type<FramePayload> type() {
            return TYPE;
        }
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        FiguraMod.onClientInit();
    }

    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // ServerAvatarSource reads this static field to send frames, so it is only usable once
        // this registration event has run.
        ServerAvatarSource.transport = new ServerTransport() {
            @Override
            public boolean canSend() {
                // getConnection is null while not connected, and hasChannel is false unless the
                // server negotiated this channel; canSend is true only when both hold.
                var connection = Minecraft.getInstance().getConnection();
                return connection != null && connection.hasChannel(FramePayload.TYPE);
            }

            @Override
            public void send(byte[] frame) {
                PacketDistributor.sendToServer(new FramePayload(frame));
            }
        };
        // optional() keeps joining possible on servers that lack the channel, and enqueueWork
        // moves handling off the network thread so onPayload runs on the client thread alongside
        // ticks; "1" is the channel version.
        event.registrar("1").optional().playBidirectional(FramePayload.TYPE, FramePayload.CODEC, (payload, context) -> context.enqueueWork(() -> ServerAvatarSource.onPayload(payload.frame())));
    }

    /**
     * Without an explicit bus this class subscribes to the game event bus, while the outer class
     * listens on the mod bus for setup and payload registration.
     */
    @EventBusSubscriber(modid = "figura", value = Dist.CLIENT)
    public static final class GameEvents {
        @SubscribeEvent
        public static void onTick(ClientTickEvent.Post event) {
            FiguraMod.tick();
        }

        @SubscribeEvent
        public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
            ServerAvatarSource.onJoin(event.getConnection());
        }

        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            ServerAvatarSource.onDisconnect(event.getConnection());
        }

        @SubscribeEvent
        public static void onLevelUnload(LevelEvent.Unload event) {
            ServerAvatarSource.onLevelCleared();
        }

        @SubscribeEvent
        @SuppressWarnings({"unchecked", "rawtypes"})
        public static void registerCommands(RegisterClientCommandsEvent event) {
            // The raw cast lets the builder typed for FiguraClientCommandSource go into the
            // event's dispatcher, whose source type differs; ServerCommands' node hangs under the
            // "figura" literal.
            event.getDispatcher().register((LiteralArgumentBuilder) LiteralArgumentBuilder.<FiguraClientCommandSource>literal("figura").then(ServerCommands.getCommand()));
        }
    }
}
