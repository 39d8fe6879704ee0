/*
 * Exchanges avatar data with the game server over one optional two-way payload channel, installed
 * as the NetworkStuff bridge when payload handlers are registered. Server payloads are queued onto
 * the client thread and dispatched by receive, while tick drives every outgoing step. tick wipes
 * all state when the connection object changes, sends a hello every 40 ticks until a welcome
 * arrives, then requests avatars queued by get, sends upload chunks built by upload and gives up
 * on unacknowledged uploads. receive reassembles chunked avatars into the waiting UserData and
 * drops that owner's request state.
 */
package org.dorleza.figura.neoforge;

import fun.zalvelio.figura.protocol.AvatarPayload;
import fun.zalvelio.figura.protocol.ChunkAssembly;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.dorleza.figura.FiguraMod;
import org.dorleza.figura.avatar.Avatar;
import org.dorleza.figura.avatar.AvatarManager;
import org.dorleza.figura.avatar.Badges;
import org.dorleza.figura.avatar.UserData;
import org.dorleza.figura.backend2.NetworkStuff;
import org.dorleza.figura.gui.FiguraToast;

@EventBusSubscriber(modid = "figura", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ServerAvatarClient implements NetworkStuff.Bridge {
    /**
     * Single instance shared by the registration handler and NetworkStuff.bridge, so every payload
     * and tick works on the same maps.
     */
    private static final ServerAvatarClient INSTANCE = new ServerAvatarClient();
    /**
     * TIMEOUT is in client ticks.
     */
    private static final int TIMEOUT = 1200;
    /**
     * Users waiting for an avatar; insertion order makes tick request the oldest first, and get
     * caps it at 256 ids.
     */
    private final Map<UUID, UserData> wanted = new LinkedHashMap<>();
    /**
     * Partly received avatars per owner, fed chunk by chunk in receive.
     */
    private final Map<UUID, ChunkAssembly> incoming = new HashMap<>();
    /**
     * Tick at which GET was last sent per id; a recent entry blocks a repeat, and 16 entries block
     * new ids.
     */
    private final Map<UUID, Integer> requested = new HashMap<>();
    private final ArrayDeque<AvatarPayload> upload = new ArrayDeque<>();
    /**
     * Last seen connection, compared by identity in tick.
     */
    private Object connection;
    /**
     * All tick values count from the last reset, so lastUpload of 0 reads as never uploaded.
     */
    private int ticks, helloAt, uploadAt, lastUpload, maxSize = AvatarPayload.MAX_AVATAR;
    private boolean uploading;

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        NetworkStuff.bridge = INSTANCE;
        // The channel is optional, so servers without it still accept the client, and enqueueWork
        // moves receive onto the main client thread.
        event.registrar("1").optional().playBidirectional(AvatarPayload.TYPE, AvatarPayload.CODEC, (payload, context) -> context.enqueueWork(() -> INSTANCE.receive(payload)));
    }

    private boolean supported() {
        var c = Minecraft.getInstance().getConnection();
        return c != null && c.hasChannel(AvatarPayload.TYPE);
    }

    private void send(AvatarPayload payload) {
        if (supported()) PacketDistributor.sendToServer(payload);
    }

    @Override
    public void connect() {
        // Since ticks is never negative, the next tick sends a hello at once.
        helloAt = 0;
    }

    @Override
    public void tick() {
        var current = Minecraft.getInstance().getConnection();
        // A new or dropped connection discards everything gathered for the old one.
        if (current != connection) {
            reset();
            connection = current;
        }
        ticks++;
        if (!supported()) {
            NetworkStuff.backendStatus = 1;
            return;
        }
        if (!NetworkStuff.isConnected()) {
            if (ticks >= helloAt) {
                send(AvatarPayload.simple(AvatarPayload.HELLO, AvatarPayload.NIL));
                helloAt = ticks + 40;
            }
            return;
        }
        // at most one new avatar request per tick; skipped entries don't count
        int count = 0;
        for (UUID id : new ArrayList<>(wanted.keySet())) {
            if (count >= 1) break;
            // Example: an id requested at tick 100 is skipped until tick 1301; an id never
            // requested waits while 16 requests are outstanding.
            if (requested.containsKey(id) && ticks - requested.get(id) <= TIMEOUT || !requested.containsKey(id) && requested.size() >= 16) continue;
            // Drops stale chunks so the retried transfer starts from scratch.
            incoming.remove(id);
            requested.put(id, ticks);
            send(AvatarPayload.simple(AvatarPayload.GET, id));
            count++;
        }
        // At most two upload chunks go out per tick, spreading large avatars over several ticks.
        for (int i = 0; i < 2 && !upload.isEmpty(); i++) {
            send(upload.remove());
        }
        // An upload started at tick 500 with no ACK or ERROR is abandoned at tick 1701.
        if (uploading && ticks - uploadAt > TIMEOUT) {
            upload.clear();
            uploading = false;
            notice("Сервер не подтвердил загрузку аватара");
        }
    }

    @Override
    public void reset() {
        wanted.clear();
        incoming.clear();
        requested.clear();
        upload.clear();
        uploading = false;
        lastUpload = helloAt = ticks = 0;
        NetworkStuff.backendStatus = 1;
        maxSize = AvatarPayload.MAX_AVATAR;
    }

    @Override
    public void get(UserData user) {
        // New ids are refused once 256 are waiting, but an id already present can still have its
        // UserData replaced.
        if (wanted.size() < 256 || wanted.containsKey(user.id)) wanted.put(user.id, user);
    }

    @Override
    public void clear(UUID id) {
        wanted.remove(id);
        requested.remove(id);
        incoming.remove(id);
    }

    @Override
    public boolean canUpload() {
        // Enforces a 100-tick gap after the last upload start, and none while one is
        // unacknowledged.
        return !uploading && (lastUpload == 0 || ticks - lastUpload >= 100);
    }

    @Override
    public int limit() {
        return maxSize;
    }

    @Override
    public void upload(Avatar avatar) {
        if (!NetworkStuff.canUpload() || avatar == null || avatar.nbt == null) return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            NbtIo.writeCompressed(avatar.nbt, bytes);
            var raw = bytes.toByteArray();
            // The limit applies to the compressed bytes, the same form that is sent.
            if (raw.length > maxSize) {
                notice("Аватар превышает лимит сервера");
                return;
            }
            // Example: a payload 2.5 chunks long yields three payloads at offsets 0, CHUNK and
            // 2·CHUNK, the last half full; each carries the full length so the server can
            // reassemble it.
            for (int offset = 0; offset < raw.length; offset += AvatarPayload.CHUNK) {
                upload.add(new AvatarPayload(AvatarPayload.UPLOAD, AvatarPayload.NIL, raw.length, offset, Arrays.copyOfRange(raw, offset, Math.min(raw.length, offset + AvatarPayload.CHUNK))));
            }
            uploading = true;
            // uploadAt drives the acknowledgment timeout and lastUpload the cooldown in canUpload.
            lastUpload = uploadAt = ticks;
        } catch (Exception ex) {
            FiguraMod.LOGGER.error("Cannot encode avatar", ex);
            notice("Не удалось подготовить аватар");
        }
    }

    @Override
    public void delete() {
        if (NetworkStuff.isConnected() && !uploading) send(AvatarPayload.simple(AvatarPayload.DELETE, AvatarPayload.NIL));
    }

    @Override
    public void ping(int id, boolean sync, byte[] data) {
        // Pings are sent only once the local avatar is on the server and the data fits in 1024
        // bytes.
        if (!NetworkStuff.isConnected() || !AvatarManager.localUploaded || data.length > 1024) return;
        send(new AvatarPayload(AvatarPayload.PING, AvatarPayload.NIL, id, sync ? 1 : 0, data));
        NetworkStuff.pingsSent++;
        // Records the tick of the first ping sent or received.
        if (NetworkStuff.lastPing == 0) NetworkStuff.lastPing = FiguraMod.ticks;
    }

    private void receive(AvatarPayload p) {
        try {
            switch (p.kind()) {
                case AvatarPayload.WELCOME -> {
                    // Clamps the server limit to 1 through MAX_AVATAR, so a total of 0 becomes 1.
                    maxSize = Math.max(1, Math.min(AvatarPayload.MAX_AVATAR, p.total()));
                    boolean first = !NetworkStuff.isConnected();
                    NetworkStuff.backendStatus = 3;
                    NetworkStuff.disconnectedReason = null;
                    // Only the first welcome reloads all online players, so their avatars are
                    // fetched again through this channel.
                    if (first) {
                        var c = Minecraft.getInstance().getConnection();
                        if (c != null) c.getOnlinePlayerIds().forEach(AvatarManager::reloadAvatar);
                    }
                }
                case AvatarPayload.AVATAR -> {
                    var user = wanted.get(p.owner());
                    // Chunks for users nobody asked for are ignored.
                    if (user == null) return;
                    // A null result means the avatar is incomplete, and the assembly stays for
                    // later chunks.
                    var raw = incoming.computeIfAbsent(p.owner(), ignored -> new ChunkAssembly()).accept(p.total(), p.offset(), p.data(), maxSize);
                    if (raw == null) return;
                    // Reading is capped at 16777216 bytes of NBT.
                    var nbt = NbtIo.readCompressed(new ByteArrayInputStream(raw), NbtAccounter.create(16777216L));
                    user.clear();
                    user.loadBadges(Badges.emptyBadges());
                    user.loadAvatar(nbt);
                    if (FiguraMod.isLocal(p.owner())) AvatarManager.localUploaded = true;
                    // Removes the owner from all three maps, so it is not requested again unless
                    // get queues it anew.
                    clear(p.owner());
                }
                case AvatarPayload.EMPTY -> {
                    if (FiguraMod.isLocal(p.owner())) AvatarManager.localUploaded = false;
                    var user = wanted.get(p.owner());
                    if (user != null) {
                        user.clear();
                        user.loadBadges(Badges.emptyBadges());
                    }
                    clear(p.owner());
                }
                case AvatarPayload.INVALIDATE -> {
                    clear(p.owner());
                    // Clears local state first so the reload issues a fresh request.
                    AvatarManager.reloadAvatar(p.owner());
                }
                case AvatarPayload.ACK -> {
                    upload.clear();
                    uploading = false;
                    // A total of 1 marks the local avatar as stored; any other value marks it
                    // absent.
                    AvatarManager.localUploaded = p.total() == 1;
                    FiguraToast.sendToast(Component.literal(p.total() == 1 ? "Аватар сохранён на сервере" : "Аватар удалён с сервера"));
                }
                case AvatarPayload.ERROR -> {
                    upload.clear();
                    uploading = false;
                    // The server's message bytes are shown as UTF-8 text.
                    notice(new String(p.data(), StandardCharsets.UTF_8));
                }
                case AvatarPayload.PING_OUT -> {
                    // Pings for avatars not loaded here are dropped without counting.
                    var avatar = AvatarManager.getLoadedAvatar(p.owner());
                    if (avatar != null) {
                        avatar.runPing(p.total(), p.data());
                        NetworkStuff.pingsReceived++;
                        if (NetworkStuff.lastPing == 0) NetworkStuff.lastPing = FiguraMod.ticks;
                    }
                }
                default -> {
                }
            }
        } catch (Exception ex) {
            // Any failure drops that owner's state, so it is not retried until requested again.
            clear(p.owner());
            FiguraMod.LOGGER.warn("Rejected invalid server avatar", ex);
        }
    }

    /**
     * Shows the message as an error toast.
     */
    private static void notice(String message) {
        FiguraToast.sendToast(Component.literal(message), FiguraToast.ToastType.ERROR);
    }
}
