package net.minecraft.client.main;

import fun.zalvelio.figura.protocol.AvatarPayload;
import fun.zalvelio.figura.protocol.ChunkAssembly;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.dorleza.figura.avatar.local.LocalAvatarLoader;
import org.dorleza.figura.neoforge.FiguraModClientNeoForge.FramePayload;
import org.dorleza.figura.server.protocol.AvatarMeta;
import org.dorleza.figura.server.protocol.ChunkAssembler;
import org.dorleza.figura.server.protocol.ErrorCode;
import org.dorleza.figura.server.protocol.FiguraServerProtocol;
import org.dorleza.figura.server.protocol.Hashing;
import org.dorleza.figura.server.protocol.Limits;
import org.dorleza.figura.server.protocol.Message;
import org.dorleza.figura.server.protocol.MessageCodec;
import org.dorleza.figura.server.protocol.ProtocolException;

/**
 * Stand-in for a game server whose plugins offer both avatar exchanges, {@code zalvelio_figura:avatar}
 * and {@code figura_server:main}. It runs in process: the local player is its one real client, the
 * other players are played from the console. Avatars are stored one compressed-NBT blob a player in
 * a folder. Replies travel as bytes and reach the client on its next tick, as over a network.
 */
final class GameServer {
    private static final UUID SERVER_ID = UUID.nameUUIDFromBytes("game server stand-in".getBytes(StandardCharsets.UTF_8));
    private static final Limits LIMITS = Limits.DEFAULT;

    private final Minecraft minecraft = Minecraft.getInstance();
    private final Path store;
    private final Map<UUID, Long> revisions = new HashMap<>();
    private final List<CustomPacketPayload> toClient = new ArrayList<>();
    private final ChunkAssembly avatarUpload = new ChunkAssembly();
    private final Set<UUID> subscribed = new HashSet<>();
    private ClientPacketListener connection;
    private boolean greeted;
    private long sessions;
    private ChunkAssembler upload;
    private int uploadId;

    GameServer(Path store) throws IOException {
        this.store = Files.createDirectories(store);
    }

    /** The local player joins with the given channels on offer. */
    void join(boolean avatarChannel, boolean serverChannel) {
        connection = new ClientPacketListener(this::receive);
        if (avatarChannel) connection.channels.add(AvatarPayload.TYPE.id());
        if (serverChannel) connection.channels.add(FramePayload.TYPE.id());
        connection.onlinePlayers.add(self());
        greeted = false;
        subscribed.clear();
        minecraft.connection = connection;
        minecraft.level = new ClientLevel();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(connection));
        System.out.println("joined the server (" + connection.channels + ")");
    }

    /** The local player leaves: the level unloads, then the connection closes. */
    void leave() {
        if (connection == null) return;
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload());
        minecraft.level = null;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(connection));
        minecraft.connection = null;
        connection = null;
        toClient.clear();
        System.out.println("left the server");
    }

    /** Hands the replies sent since the last tick to the client, as bytes through their codecs. */
    void deliver() {
        List<CustomPacketPayload> batch = new ArrayList<>(toClient);
        toClient.clear();
        for (CustomPacketPayload p : batch)
            PayloadRegistrar.receive(p.type().id(), PayloadRegistrar.encode(p));
    }

    /** Another player comes online, with the avatar of a blob file or an avatar folder stored when given. */
    void addPlayer(UUID id, Path avatar) throws IOException {
        if (connection != null) connection.onlinePlayers.add(id);
        if (avatar != null) store(id, Files.isDirectory(avatar) ? pack(avatar) : Files.readAllBytes(avatar));
        System.out.println("player " + id + " is online" + (avatar != null ? " with the avatar " + avatar : ""));
    }

    void removePlayer(UUID id) {
        if (connection != null) connection.onlinePlayers.remove(id);
        System.out.println("player " + id + " is offline");
    }

    /** Another player's ping, relayed on both channels. */
    void ping(UUID from, int id, String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        if (has(AvatarPayload.TYPE.id())) send(new AvatarPayload(AvatarPayload.PING_OUT, from, id, 0, data));
        if (subscribed.contains(from)) send(new Message.PingIn(from, revisions.getOrDefault(from, 0L), id, false, data));
    }

    private UUID self() {
        return minecraft.player.getUUID();
    }

    private boolean has(ResourceLocation channel) {
        return connection != null && connection.channels.contains(channel);
    }

    private void send(CustomPacketPayload payload) {
        toClient.add(payload);
    }

    private void send(Message.Clientbound message) {
        if (has(FramePayload.TYPE.id())) send(new FramePayload(MessageCodec.encode(message)));
    }

    private void receive(ResourceLocation channel, byte[] bytes) {
        var buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        if (channel.equals(AvatarPayload.TYPE.id())) onAvatarPayload(AvatarPayload.CODEC.decode(buf));
        else if (channel.equals(FramePayload.TYPE.id())) onFrame(FramePayload.CODEC.decode(buf).frame());
    }

    // -- storage --

    private Path file(UUID id) {
        return store.resolve(id + ".nbt");
    }

    private byte[] blob(UUID id) {
        try {
            return Files.isRegularFile(file(id)) ? Files.readAllBytes(file(id)) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private AvatarMeta meta(UUID id) {
        byte[] blob = blob(id);
        if (blob == null) return null;
        try {
            return new AvatarMeta(revisions.computeIfAbsent(id, i -> 1L), Hashing.sha256(blob), blob.length, Files.getLastModifiedTime(file(id)).toMillis());
        } catch (IOException e) {
            return null;
        }
    }

    /** Stores a blob that reads as an avatar tag, and tells the client of the change. */
    private void store(UUID owner, byte[] blob) throws IOException {
        NbtIo.readCompressed(new ByteArrayInputStream(blob), NbtAccounter.create(LIMITS.maxUncompressedSize()));
        Files.write(file(owner), blob);
        revisions.merge(owner, 1L, Long::sum);
        changed(owner);
    }

    private boolean delete(UUID owner) throws IOException {
        boolean existed = Files.deleteIfExists(file(owner));
        if (existed) changed(owner);
        return existed;
    }

    private void changed(UUID owner) {
        if (!owner.equals(self()) && has(AvatarPayload.TYPE.id())) send(AvatarPayload.simple(AvatarPayload.INVALIDATE, owner));
        if (subscribed.contains(owner)) send(new Message.AvatarChanged(owner, meta(owner)));
    }

    /** An avatar folder as a blob, its tag built as that player's own client builds it. */
    private static byte[] pack(Path folder) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.writeCompressed(LocalAvatarLoader.readAvatar(folder), out);
        return out.toByteArray();
    }

    // -- zalvelio_figura:avatar --

    private void onAvatarPayload(AvatarPayload p) {
        UUID self = self();
        switch (p.kind()) {
            case AvatarPayload.HELLO -> send(new AvatarPayload(AvatarPayload.WELCOME, AvatarPayload.NIL, AvatarPayload.MAX_AVATAR, 0, new byte[0]));
            case AvatarPayload.GET -> {
                byte[] blob = blob(p.owner());
                if (blob == null) send(AvatarPayload.simple(AvatarPayload.EMPTY, p.owner()));
                else for (int offset = 0; offset < blob.length; offset += AvatarPayload.CHUNK)
                    send(new AvatarPayload(AvatarPayload.AVATAR, p.owner(), blob.length, offset, Arrays.copyOfRange(blob, offset, Math.min(blob.length, offset + AvatarPayload.CHUNK))));
            }
            case AvatarPayload.UPLOAD -> {
                try {
                    byte[] blob = avatarUpload.accept(p.total(), p.offset(), p.data(), AvatarPayload.MAX_AVATAR);
                    if (blob == null) return;
                    store(self, blob);
                    send(new AvatarPayload(AvatarPayload.ACK, self, 1, 0, new byte[0]));
                } catch (Exception e) {
                    avatarUpload.clear();
                    send(new AvatarPayload(AvatarPayload.ERROR, self, 0, 0, ("Avatar refused: " + e.getMessage()).getBytes(StandardCharsets.UTF_8)));
                }
            }
            case AvatarPayload.DELETE -> {
                try {
                    delete(self);
                } catch (IOException e) {
                    send(new AvatarPayload(AvatarPayload.ERROR, self, 0, 0, e.toString().getBytes(StandardCharsets.UTF_8)));
                    return;
                }
                send(new AvatarPayload(AvatarPayload.ACK, self, 0, 0, new byte[0]));
            }
            // the other players have no client here, so only a sync ping comes back
            case AvatarPayload.PING -> {
                if (p.offset() == 1) send(new AvatarPayload(AvatarPayload.PING_OUT, self, p.total(), 0, p.data()));
            }
            default -> System.out.println("server: unknown avatar payload kind " + p.kind());
        }
    }

    // -- figura_server:main --

    private void onFrame(byte[] frame) {
        Message.Serverbound message;
        try {
            message = MessageCodec.decodeServerbound(frame);
        } catch (ProtocolException e) {
            send(new Message.ErrorReply(Message.ErrorScope.GENERAL, 0, e.code, e.getMessage()));
            return;
        }
        if (message instanceof Message.ClientHello hello) {
            int version = FiguraServerProtocol.negotiate(hello.minVersion(), hello.maxVersion(), FiguraServerProtocol.MIN_SUPPORTED_VERSION, FiguraServerProtocol.MAX_SUPPORTED_VERSION);
            greeted = version > 0;
            send(greeted ? new Message.ServerHello(version, SERVER_ID, ++sessions, self(), LIMITS, Message.ServerHello.FLAG_CAN_UPLOAD)
                    : new Message.HelloRejected(FiguraServerProtocol.MIN_SUPPORTED_VERSION, FiguraServerProtocol.MAX_SUPPORTED_VERSION, "unsupported client protocol"));
        } else if (!greeted) {
            send(new Message.ErrorReply(Message.ErrorScope.HANDSHAKE, 0, ErrorCode.NOT_READY, "no handshake yet"));
        } else {
            try {
                onReadyMessage(message);
            } catch (IOException e) {
                send(new Message.ErrorReply(Message.ErrorScope.GENERAL, 0, ErrorCode.STORAGE_FAILURE, e.toString()));
            }
        }
    }

    private void onReadyMessage(Message.Serverbound message) throws IOException {
        UUID self = self();
        switch (message) {
            case Message.GetAvatarInfo m -> send(new Message.AvatarInfo(m.owner(), meta(m.owner())));
            case Message.DownloadRequest m -> {
                AvatarMeta meta = meta(m.owner());
                byte[] blob = blob(m.owner());
                if (meta == null || blob == null) send(new Message.ErrorReply(Message.ErrorScope.DOWNLOAD, m.requestId(), ErrorCode.NOT_FOUND, ""));
                else if (!Arrays.equals(meta.sha256(), m.sha256())) send(new Message.ErrorReply(Message.ErrorScope.DOWNLOAD, m.requestId(), ErrorCode.CHANGED, ""));
                else {
                    int count = ChunkAssembler.chunkCount(blob.length, LIMITS.chunkSize());
                    send(new Message.DownloadBegin(m.requestId(), m.owner(), meta, LIMITS.chunkSize(), count));
                    for (int i = 0; i < count; i++) send(new Message.DownloadChunk(m.requestId(), i, ChunkAssembler.slice(blob, LIMITS.chunkSize(), i)));
                }
            }
            case Message.UploadBegin m -> {
                if (m.size() > LIMITS.maxAvatarSize()) {
                    send(new Message.UploadResult(m.transferId(), null, ErrorCode.TOO_LARGE, "at most " + LIMITS.maxAvatarSize() + " bytes"));
                    return;
                }
                try {
                    upload = new ChunkAssembler(m.size(), LIMITS.chunkSize(), m.sha256());
                    uploadId = m.transferId();
                    send(new Message.UploadAccepted(uploadId, LIMITS.chunkSize(), upload.chunkCount()));
                } catch (ProtocolException e) {
                    send(new Message.UploadResult(m.transferId(), null, e.code, e.getMessage()));
                }
            }
            case Message.UploadChunk m -> {
                try {
                    if (upload == null || m.transferId() != uploadId) throw new ProtocolException(ErrorCode.BAD_SEQUENCE, "no such upload");
                    upload.accept(m.index(), m.data());
                } catch (ProtocolException e) {
                    upload = null;
                    send(new Message.ErrorReply(Message.ErrorScope.UPLOAD, m.transferId(), e.code, e.getMessage()));
                }
            }
            case Message.UploadCommit m -> {
                try {
                    if (upload == null || m.transferId() != uploadId) throw new ProtocolException(ErrorCode.BAD_SEQUENCE, "no such upload");
                    byte[] blob = upload.finish();
                    upload = null;
                    store(self, blob);
                    send(new Message.UploadResult(m.transferId(), meta(self), null, null));
                } catch (ProtocolException e) {
                    upload = null;
                    send(new Message.UploadResult(m.transferId(), null, e.code, e.getMessage()));
                } catch (IOException e) {
                    send(new Message.UploadResult(m.transferId(), null, ErrorCode.INVALID_AVATAR, e.getMessage()));
                }
            }
            case Message.CancelTransfer m -> {
                if (m.kind() == Message.TransferKind.UPLOAD && m.transferId() == uploadId) upload = null;
            }
            case Message.DeleteOwnAvatar m -> send(delete(self) ? new Message.DeleteResult(true, null, null)
                    : new Message.DeleteResult(false, ErrorCode.NOT_FOUND, "nothing stored"));
            case Message.Subscribe m -> subscribed.addAll(m.targets());
            case Message.Unsubscribe m -> m.targets().forEach(subscribed::remove);
            // the other players have no client here, so only a sync ping comes back
            case Message.PingOut m -> {
                if (m.sync()) send(new Message.PingIn(self, revisions.getOrDefault(self, 0L), m.functionId(), true, m.data()));
            }
            case Message.ClientHello m -> throw new IllegalStateException("handled before");
        }
    }
}
