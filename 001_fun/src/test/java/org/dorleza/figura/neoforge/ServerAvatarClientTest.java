/*
 * Drives the NeoForge ServerAvatarClient through NetworkStuff against a fake connection. Each join
 * installs a ClientPacketListener whose sender decodes outgoing bytes into the sent list,
 * advertises the AvatarPayload channel and lists OTHER as online. receive feeds an encoded payload
 * in as if from the server. The tests cover the hello and welcome handshake, fetch pacing and
 * chunk assembly, chunked uploads ending in ack, error or timeout, pings, and the codec and
 * ChunkAssembly rules. Registration runs once before all tests, and join resets toasts and the
 * upload flag before each test.
 */
package org.dorleza.figura.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import architectury_inject_TakenRealmFigura_common_fa07003e938f4935b6a80ea9f8f56f3f_25838b96107dd58fea5f749c37e2c6075220b7dea35a7263d47ddcdff2870adefigura0161211takenrealm1devjar.PlatformMethods;
import fun.zalvelio.figura.protocol.AvatarPayload;
import fun.zalvelio.figura.protocol.ChunkAssembly;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.dorleza.figura.avatar.Avatar;
import org.dorleza.figura.avatar.AvatarManager;
import org.dorleza.figura.avatar.UserData;
import org.dorleza.figura.backend2.NetworkStuff;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerAvatarClientTest {
    static final Minecraft MC = Minecraft.getInstance();
    static final UUID OTHER = new UUID(7, 7);
    final List<AvatarPayload> sent = new ArrayList<>();

    @BeforeAll
    static void registerAsTheLoaderDoes() {
        // Posts RegisterPayloadHandlersEvent on a fresh bus, the same path the loader takes, so
        // ServerAvatarClient registers its channel and becomes NetworkStuff.bridge.
        IEventBus modBus = BusBuilder.builder().build();
        modBus.register(ServerAvatarClient.class);
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    @BeforeEach
    void join() {
        MC.connection = new ClientPacketListener((channel, bytes) -> sent.add(AvatarPayload.CODEC.decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)))));
        MC.connection.channels.add(AvatarPayload.TYPE.id());
        MC.connection.onlinePlayers.add(OTHER);
        MC.getToastManager().toasts.clear();
        AvatarManager.localUploaded = false;
        // One tick and then clearing sent keeps payloads caused by setup out of each test's
        // counts.
        NetworkStuff.tick();
        sent.clear();
    }

    static void receive(int kind, UUID owner, int total, int offset, byte[] data) {
        PayloadRegistrar.receive(AvatarPayload.TYPE.id(), PayloadRegistrar.encode(new AvatarPayload(kind, owner, total, offset, data)));
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) NetworkStuff.tick();
    }

    /**
     * A welcome carries the server's size limit in the total field, with the NIL owner and no
     * data.
     */
    static void welcome(int limit) {
        receive(AvatarPayload.WELCOME, AvatarPayload.NIL, limit, 0, new byte[0]);
    }

    List<Integer> kinds() {
        return sent.stream().map(AvatarPayload::kind).toList();
    }

    /**
     * The bytes are random with a fixed seed, so the compressed blob is repeatable and barely
     * shrinks. For 20_000 bytes it stays over 16_384, which the two-chunk tests rely on.
     */
    static byte[] blob(int randomBytes) throws Exception {
        byte[] data = new byte[randomBytes];
        new Random(1).nextBytes(data);
        CompoundTag tag = new CompoundTag();
        tag.putByteArray("data", data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.writeCompressed(tag, out);
        return out.toByteArray();
    }

    /**
     * Returns the newest toast's title, or null when there is none.
     */
    String lastToast() {
        var toasts = MC.getToastManager().toasts;
        return toasts.isEmpty() ? null : toasts.get(toasts.size() - 1).title().getString();
    }

    @Test
    void registrationMakesTheClientTheBridge() {
        assertInstanceOf(ServerAvatarClient.class, NetworkStuff.bridge);
        assertEquals("neoforge", PlatformMethods.getCurrentTarget());
    }

    @Test
    void helloRepeatsUntilTheWelcomeWhichClampsAndReloadsOnce() {
        // After join's tick, 39 more ticks send nothing and the next one sends HELLO.
        ticks(39);
        assertEquals(List.of(), kinds());
        ticks(1);
        assertEquals(List.of(AvatarPayload.HELLO), kinds());
        AvatarManager.getAvatarForPlayer(OTHER);
        // A limit of 5_000_000 is clamped to 1_048_576, and 0 is raised to 1. Only the first
        // welcome drops the online players' user data so they reload.
        welcome(5_000_000);
        assertTrue(NetworkStuff.isConnected());
        assertEquals(1_048_576, NetworkStuff.getSizeLimit());
        assertNull(AvatarManager.getUserData(OTHER), "the first welcome reloads the online players");
        AvatarManager.getAvatarForPlayer(OTHER);
        welcome(0);
        assertEquals(1, NetworkStuff.getSizeLimit());
        assertNotNull(AvatarManager.getUserData(OTHER), "a later welcome does not");
        sent.clear();
        ticks(40);
        assertTrue(!kinds().contains(AvatarPayload.HELLO), "no hello once welcomed");
    }

    @Test
    void fetchesAreCappedPacedAndAssembled() throws Exception {
        welcome(1_048_576);
        // Of 300 requests, 20 ticks send just 16: one a tick, capped at 16 in flight, oldest
        // first. After 1200 ticks the unanswered UUID(1,0) goes out exactly once more. No id of
        // 256 or above is ever sent because the queue keeps at most 256.
        for (int i = 0; i < 300; i++) NetworkStuff.getUser(new UserData(new UUID(1, i)));
        ticks(20);
        assertEquals(16, sent.size(), "one request a tick, at most 16 in flight");
        assertEquals(new UUID(1, 0), sent.get(0).owner());
        sent.clear();
        ticks(1200);
        assertEquals(1, sent.stream().filter(p -> p.owner().equals(new UUID(1, 0))).count(), "re-requested after 1200 ticks");
        assertTrue(sent.stream().noneMatch(p -> p.owner().getLeastSignificantBits() >= 256), "at most 256 ids queued");

        UserData user = new UserData(new UUID(1, 3));
        NetworkStuff.getUser(user);
        byte[] blob = blob(20_000);
        // The first 16_384 bytes alone load nothing; the second chunk completes the total and
        // loads the avatar.
        receive(AvatarPayload.AVATAR, user.id, blob.length, 0, java.util.Arrays.copyOf(blob, 16_384));
        assertNull(user.getMainAvatar());
        receive(AvatarPayload.AVATAR, user.id, blob.length, 16_384, java.util.Arrays.copyOfRange(blob, 16_384, blob.length));
        assertTrue(user.getMainAvatar().loaded);
        NetworkStuff.getUser(user);
        // An EMPTY reply clears the user's avatar.
        receive(AvatarPayload.EMPTY, user.id, 0, 0, new byte[0]);
        assertNull(user.getMainAvatar());

        UserData bad = new UserData(new UUID(1, 4));
        NetworkStuff.getUser(bad);
        receive(AvatarPayload.AVATAR, bad.id, blob.length, 0, java.util.Arrays.copyOf(blob, 16_384));
        // Offset 100 is not the expected 16_384. This drops the owner's partial state, so the
        // correct final chunk cannot complete it.
        receive(AvatarPayload.AVATAR, bad.id, blob.length, 100, new byte[10]);
        receive(AvatarPayload.AVATAR, bad.id, blob.length, 16_384, java.util.Arrays.copyOfRange(blob, 16_384, blob.length));
        assertNull(bad.getMainAvatar(), "a bad chunk drops the owner's state");

        AvatarManager.getAvatarForPlayer(OTHER);
        // INVALIDATE discards the player's user data so it is fetched again.
        receive(AvatarPayload.INVALIDATE, OTHER, 0, 0, new byte[0]);
        assertNull(AvatarManager.getUserData(OTHER));
    }

    @Test
    void uploadsInChunksUntilAckedErroredOrTimedOut() throws Exception {
        // With a 1000-byte limit the avatar is refused with a toast before any chunk goes out.
        // With the 1 MiB limit, one tick sends offsets 0 and 16_384 and the next sends 32_768. The
        // total lies in (32_768, 49_152], so there are exactly three chunks, and a delete
        // requested meanwhile sends nothing.
        welcome(1000);
        Avatar avatar = new Avatar(OTHER);
        avatar.load(new CompoundTag());
        avatar.nbt.putByteArray("data", new byte[5000]);
        avatar.nbt.putByteArray("noise", blob(39_800));
        NetworkStuff.uploadAvatar(avatar);
        assertEquals("Аватар превышает лимит сервера", lastToast());
        welcome(1_048_576);
        NetworkStuff.uploadAvatar(avatar);
        ticks(1);
        assertEquals(List.of(0, 16_384), sent.stream().map(AvatarPayload::offset).toList());
        NetworkStuff.deleteAvatar(null);
        ticks(1);
        assertEquals(32_768, sent.get(2).offset());
        assertEquals(3, sent.size(), "no delete while uploading");
        assertTrue(sent.get(2).total() > 32_768 && sent.get(2).total() <= 49_152);
        // An ACK with total 1 ends the upload, sets localUploaded and starts a 100-tick cooldown;
        // an ACK with total 0 later confirms the delete.
        receive(AvatarPayload.ACK, AvatarPayload.NIL, 1, 0, new byte[0]);
        assertEquals("Аватар сохранён на сервере", lastToast());
        assertTrue(AvatarManager.localUploaded);
        assertEquals(false, NetworkStuff.canUpload(), "100-tick cooldown");
        ticks(100);
        assertTrue(NetworkStuff.canUpload());

        NetworkStuff.uploadAvatar(avatar);
        // An ERROR payload's data becomes the toast title.
        receive(AvatarPayload.ERROR, AvatarPayload.NIL, 0, 0, "quota".getBytes());
        assertEquals("quota", lastToast());
        ticks(100);
        NetworkStuff.uploadAvatar(avatar);
        // With no reply for 1201 ticks, the upload ends with a timeout toast.
        ticks(1201);
        assertEquals("Сервер не подтвердил загрузку аватара", lastToast());

        sent.clear();
        // Once no upload is running, a delete sends DELETE at once; its ack clears localUploaded.
        NetworkStuff.deleteAvatar(null);
        assertEquals(List.of(AvatarPayload.DELETE), kinds());
        receive(AvatarPayload.ACK, AvatarPayload.NIL, 0, 0, new byte[0]);
        assertEquals("Аватар удалён с сервера", lastToast());
        assertEquals(false, AvatarManager.localUploaded);
    }

    @Test
    void pingsGoOutWhenPublishedAndRunOnTheLoadedAvatar() throws Exception {
        welcome(1_048_576);
        // Nothing is sent before localUploaded is set, and a 1025-byte ping is refused. A
        // 1024-byte ping goes out with its id 3 in total and its sync flag true as offset 1.
        NetworkStuff.sendPing(1, true, new byte[4]);
        AvatarManager.localUploaded = true;
        NetworkStuff.sendPing(2, false, new byte[1025]);
        assertEquals(List.of(), sent);
        NetworkStuff.sendPing(3, true, new byte[1024]);
        assertEquals(List.of(AvatarPayload.PING), kinds());
        assertEquals(3, sent.get(0).total());
        assertEquals(1, sent.get(0).offset());

        UserData user = new UserData(OTHER);
        NetworkStuff.getUser(user);
        AvatarManager.getAvatarForPlayer(OTHER);
        AvatarManager.getUserData(OTHER).loadAvatar(NbtIo.readCompressed(new java.io.ByteArrayInputStream(blob(10)), net.minecraft.nbt.NbtAccounter.unlimitedHeap()));
        int before = NetworkStuff.pingsReceived;
        // Only the ping for OTHER, whose avatar is loaded, is counted; the one for the unknown
        // UUID(9,9) is not.
        receive(AvatarPayload.PING_OUT, OTHER, 5, 0, new byte[]{1});
        receive(AvatarPayload.PING_OUT, new UUID(9, 9), 5, 0, new byte[]{1});
        assertEquals(before + 1, NetworkStuff.pingsReceived);
    }

    @Test
    void payloadCodecAndChunkAssemblyRules() {
        // The round trip must keep every header field and the data length.
        AvatarPayload payload = new AvatarPayload(AvatarPayload.AVATAR, OTHER, 40_000, 16_384, new byte[]{1, 2, 3});
        var buf = new FriendlyByteBuf(Unpooled.buffer());
        AvatarPayload.CODEC.encode(buf, payload);
        AvatarPayload back = AvatarPayload.CODEC.decode(buf);
        assertEquals(List.of(payload.kind(), payload.owner(), payload.total(), payload.offset()), List.of(back.kind(), back.owner(), back.total(), back.offset()));
        assertEquals(3, back.data().length);

        ChunkAssembly assembly = new ChunkAssembly();
        // Each case is total, offset, length with a limit of 100. The rejected cases are a total
        // of 0, a total over the limit, a negative offset, empty data, a chunk ending at 101, and
        // a fresh assembly starting at offset 40.
        for (int[] bad : new int[][]{{0, 0, 1}, {101, 0, 1}, {100, -1, 1}, {100, 0, 0}, {100, 61, 40}, {100, 40, 40}})
            assertThrows(IllegalArgumentException.class, () -> assembly.accept(bad[0], bad[1], new byte[bad[2]], 100));
        assertNull(assembly.accept(100, 0, new byte[40], 100));
        // A second chunk at offset 0 is rejected until clear() resets the assembly.
        assertThrows(IllegalArgumentException.class, () -> assembly.accept(100, 0, new byte[40], 100), "a second start");
        assembly.clear();
        assertNull(assembly.accept(100, 0, new byte[40], 100));
        // Rejected chunks leave the stored 40 bytes in place, so offset 40 still continues.
        // Offsets 40 and 80 then reach total 100 and return the full array.
        assertThrows(IllegalArgumentException.class, () -> assembly.accept(90, 40, new byte[40], 100), "another total");
        assertThrows(IllegalArgumentException.class, () -> assembly.accept(100, 50, new byte[40], 100), "a gap");
        assertNull(assembly.accept(100, 40, new byte[40], 100));
        assertEquals(100, assembly.accept(100, 80, new byte[20], 100).length);
    }
}
