/*
 * Drives the server avatar exchange from end to end without a real server. Clientbound messages
 * are encoded and passed to onPayload; outgoing frames go through a recording transport and are
 * decoded back into the out list. The tests cover downloads and their cache, the download queue's
 * limits and retries, checks on headers and content, uploads and pings, subscriptions, timeouts,
 * the cache's own rules, and the client commands. Work queued for the game thread runs only when
 * until or a direct tick drives it. clean resets the static managers, config and UI lists before
 * each test, since all of them outlive a single test.
 */
package org.dorleza.figura.backend2.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;

import org.dorleza.figura.FiguraMod;
import org.dorleza.figura.avatar.Avatar;
import org.dorleza.figura.avatar.AvatarManager;
import org.dorleza.figura.backend2.NetworkStuff;
import org.dorleza.figura.config.Configs;
import org.dorleza.figura.server.protocol.AvatarMeta;
import org.dorleza.figura.server.protocol.ChunkAssembler;
import org.dorleza.figura.server.protocol.ErrorCode;
import org.dorleza.figura.server.protocol.Hashing;
import org.dorleza.figura.server.protocol.Limits;
import org.dorleza.figura.server.protocol.Message;
import org.dorleza.figura.server.protocol.MessageCodec;
import org.dorleza.figura.utils.FiguraClientCommandSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerAvatarSourceTest {
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * Fixed player ids. A also fills the second field of the hello sent by join.
     */
    static final UUID A = new UUID(11, 1), B = new UUID(11, 2), C = new UUID(11, 3);
    /**
     * Every serverbound message, decoded, in the order it was sent; sent filters it by type.
     */
    final List<Message.Serverbound> out = new ArrayList<>();

    static Limits limits(int maxAvatar, int maxUncompressed, int pingBurst, int maxSubscriptions, int downloads) {
        // Only the five parameters vary between tests; the other fields keep the same values in
        // every test.
        return new Limits(16_384, maxAvatar, maxUncompressed, 1_000, 1024, 0, pingBurst, maxSubscriptions, downloads);
    }

    @BeforeEach
    void clean() {
        Configs.AVATAR_SOURCE.value = 0;
        Configs.SERVER_AUTO_UPLOAD.value = false;
        ServerAvatarCache.clear();
        AvatarManager.clearAllAvatars();
        AvatarManager.localUploaded = false;
        MC.getToastManager().toasts.clear();
        MC.getChat().messages.clear();
    }

    void join(Limits limits) {
        // A fresh connection and a transport whose canSend is always true, so the channel always
        // exists.
        MC.connection = new ClientPacketListener((c, b) -> { });
        ServerAvatarSource.transport = recording(out, () -> true);
        ServerAvatarSource.onJoin(MC.connection);
        // A null limits leaves the handshake unanswered, so a test can send a different reply
        // itself, as the commands test does with HelloRejected.
        if (limits != null) in(new Message.ServerHello(1, A, 1, FiguraMod.getLocalPlayerUUID(), limits, 1));
    }

    /** A transport that decodes and keeps what is sent. */
    static ServerTransport recording(List<Message.Serverbound> out, BooleanSupplier canSend) {
        return new ServerTransport() {
            public boolean canSend() {
                return canSend.getAsBoolean();
            }

            public void send(byte[] frame) {
                try {
                    // A frame that fails to decode becomes an AssertionError, so a malformed frame
                    // fails the test at the send itself.
                    out.add(MessageCodec.decodeServerbound(frame));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
    }

    static void in(Message.Clientbound message) {
        // Encoding here and decoding in the source also run the clientbound codec both ways.
        ServerAvatarSource.onPayload(MessageCodec.encode(message));
    }

    <T> List<T> sent(Class<T> type) {
        // Keeps only messages of the given type, in send order.
        return out.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** Runs the game thread's queued work until the condition holds, as ticks would. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of a 5 ms sleep plus one tick, about two seconds in all; the assert
        // below fails the test if the condition is still false.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            MC.tick();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Gzip-compressed NBT with a name in its metadata and noise random bytes. Seeding the random
     * source with the count makes equal counts give equal bytes and hashes. Random bytes barely
     * compress, so the blob's size grows with noise.
     */
    static byte[] blob(int noise) throws Exception {
        CompoundTag tag = new CompoundTag(), metadata = new CompoundTag();
        metadata.putString("name", "test");
        tag.put("metadata", metadata);
        byte[] data = new byte[noise];
        new Random(noise).nextBytes(data);
        tag.putByteArray("noise", data);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        NbtIo.writeCompressed(tag, bytes);
        return bytes.toByteArray();
    }

    static AvatarMeta meta(byte[] blob, long revision) {
        // The size is the compressed blob's length and the hash is its SHA-256, so these headers
        // match what serve then sends.
        return new AvatarMeta(revision, Hashing.sha256(blob), blob.length, 0);
    }

    /** Answers a download request with the header and every chunk. */
    static void serve(Message.DownloadRequest request, byte[] blob, long revision) {
        // Chunks of 16_384 bytes, and the same size is announced in the header.
        int count = ChunkAssembler.chunkCount(blob.length, 16_384);
        in(new Message.DownloadBegin(request.requestId(), request.owner(), meta(blob, revision), 16_384, count));
        for (int i = 0; i < count; i++) in(new Message.DownloadChunk(request.requestId(), i, ChunkAssembler.slice(blob, 16_384, i)));
    }

    String lastToast() {
        var toast = MC.getToastManager().toasts.get(MC.getToastManager().toasts.size() - 1);
        // The title, followed by ": message" only when the toast has a message.
        return toast.title().getString() + (toast.message() != null ? ": " + toast.message().getString() : "");
    }

    /**
     * First run: asking for B's avatar sends GetAvatarInfo, the info leads to a download request,
     * and the served blob is cached and loaded. After clearing the avatars and joining again, the
     * same info loads the avatar from the cache with no new request. An AvatarChanged with a new
     * revision drops B's user data.
     */
    @Test
    void othersAvatarsAreDownloadedVerifiedCachedLoadedAndLaterTakenFromTheCache() throws Exception {
        join(Limits.DEFAULT);
        byte[] blob = blob(40_000);
        AvatarManager.getAvatarForPlayer(B);
        assertEquals(new Message.GetAvatarInfo(B), out.get(out.size() - 1));
        in(new Message.AvatarInfo(B, meta(blob, 1)));
        until(() -> !sent(Message.DownloadRequest.class).isEmpty());
        serve(sent(Message.DownloadRequest.class).get(0), blob, 1);
        until(() -> AvatarManager.getLoadedAvatar(B) != null);
        assertArrayEquals(blob, ServerAvatarCache.load(Hashing.sha256(blob)));

        out.clear();
        AvatarManager.clearAllAvatars();
        join(Limits.DEFAULT);
        AvatarManager.getAvatarForPlayer(B);
        in(new Message.AvatarInfo(B, meta(blob, 1)));
        until(() -> AvatarManager.getLoadedAvatar(B) != null);
        assertEquals(List.of(), sent(Message.DownloadRequest.class), "the cache answers");

        in(new Message.AvatarChanged(B, meta(blob(10), 2)));
        assertNull(AvatarManager.getUserData(B), "a change drops the avatar to be fetched again");
    }

    /**
     * With two downloads allowed, three avatars produce only two requests, even after another wait
     * and tick.
     */
    @Test
    void theDownloadQueueKeepsItsLimitsAndRetries() throws Exception {
        // The fifth limits parameter sets how many downloads run at once: 2 here, 4 in the next
        // join.
        join(limits(1 << 20, 16 << 20, 64, 256, 2));
        byte[] blob = blob(100);
        for (UUID id : List.of(A, B, C)) {
            AvatarManager.getAvatarForPlayer(id);
            in(new Message.AvatarInfo(id, meta(blob, 1)));
        }
        until(() -> sent(Message.DownloadRequest.class).size() == 2);
        Thread.sleep(50);
        MC.tick();
        assertEquals(2, sent(Message.DownloadRequest.class).size(), "two downloads at a time");

        // BUSY: held back for a second, then asked again; the third start is the last
        join(limits(1 << 20, 16 << 20, 64, 256, 4));
        out.clear();
        AvatarManager.getAvatarForPlayer(A);
        in(new Message.AvatarInfo(A, meta(blob, 1)));
        until(() -> !sent(Message.DownloadRequest.class).isEmpty());
        var first = sent(Message.DownloadRequest.class).get(0);
        // Each BUSY reply is followed by a wait just over a second and a tick, after which the
        // same owner is asked again. After three rounds that owner has exactly three requests.
        for (int attempt = 1; attempt <= 3; attempt++) {
            // Picks that owner's request from the given round, so each reply answers the newest
            // request.
            var request = sent(Message.DownloadRequest.class).stream().filter(r -> r.owner().equals(first.owner())).toList().get(attempt - 1);
            in(new Message.ErrorReply(Message.ErrorScope.DOWNLOAD, request.requestId(), ErrorCode.BUSY, ""));
            Thread.sleep(1_050);
            ServerAvatarSource.tick();
        }
        assertEquals(3, sent(Message.DownloadRequest.class).stream().filter(r -> r.owner().equals(first.owner())).count());

        // CHANGED asks for the info once more, not twice
        AvatarManager.getAvatarForPlayer(B);
        in(new Message.AvatarInfo(B, meta(blob, 1)));
        // Three requests for A from the BUSY rounds plus B's first make four.
        until(() -> sent(Message.DownloadRequest.class).size() == 4);
        var second = sent(Message.DownloadRequest.class).get(3);
        int infos = sent(Message.GetAvatarInfo.class).size();
        in(new Message.ErrorReply(Message.ErrorScope.DOWNLOAD, second.requestId(), ErrorCode.CHANGED, ""));
        // A CHANGED reply asks for the info once more.
        assertEquals(infos + 1, sent(Message.GetAvatarInfo.class).size());
        in(new Message.AvatarInfo(second.owner(), meta(blob, 1)));
        until(() -> sent(Message.DownloadRequest.class).stream().filter(r -> r.owner().equals(second.owner())).count() == 2);
        var again = sent(Message.DownloadRequest.class).stream().filter(r -> r.owner().equals(second.owner())).toList().get(1);
        in(new Message.ErrorReply(Message.ErrorScope.DOWNLOAD, again.requestId(), ErrorCode.NOT_FOUND, ""));
        // A NOT_FOUND reply on the retried download sends no further GetAvatarInfo.
        assertEquals(infos + 1, sent(Message.GetAvatarInfo.class).size());
    }

    /**
     * The uncompressed limit here is 200 bytes, and big is blob(1000). Five owners each get a
     * request; C's info describes big, the others describe blob.
     */
    @Test
    void badHeadersHashesAndOversizedContentLoadNothing() throws Exception {
        join(limits(1 << 20, 200, 64, 256, 8));
        byte[] blob = blob(100), big = blob(1000);
        List<UUID> owners = List.of(new UUID(12, 0), new UUID(12, 1), new UUID(12, 2), new UUID(12, 3), C);
        for (UUID id : owners) {
            AvatarManager.getAvatarForPlayer(id);
            in(new Message.AvatarInfo(id, meta(id == C ? big : blob, 1)));
        }
        until(() -> sent(Message.DownloadRequest.class).size() == 5);
        List<Message.DownloadRequest> requests = owners.stream()
                .map(id -> sent(Message.DownloadRequest.class).stream().filter(r -> r.owner().equals(id)).findFirst().orElseThrow()).toList();
        // another owner, another hash, another size and wrong chunking each end their download
        in(new Message.DownloadBegin(requests.get(0).requestId(), C, meta(blob, 1), 16_384, 1));
        // The four bad headers name another owner, give another hash, give a size of 99, and
        // announce 2 chunks instead of 1. Each one is answered with a CancelTransfer, in the same
        // order.
        in(new Message.DownloadBegin(requests.get(1).requestId(), owners.get(1), meta(big, 1), 16_384, 1));
        in(new Message.DownloadBegin(requests.get(2).requestId(), owners.get(2), new AvatarMeta(1, Hashing.sha256(blob), 99, 0), 16_384, 1));
        in(new Message.DownloadBegin(requests.get(3).requestId(), owners.get(3), meta(blob, 1), 16_384, 2));
        assertEquals(List.of(0, 1, 2, 3).stream().map(i -> requests.get(i).requestId()).toList(),
                sent(Message.CancelTransfer.class).stream().map(Message.CancelTransfer::transferId).toList());

        // content that does not match its hash is not cached; content past the uncompressed cap is cached but not loaded
        var forBig = requests.get(4);
        in(new Message.DownloadBegin(forBig.requestId(), C, meta(big, 1), 16_384, 1));
        byte[] tampered = big.clone();
        tampered[tampered.length - 1] ^= 1;
        // The last byte is flipped, so the content no longer matches big's hash and nothing is
        // cached under that hash.
        in(new Message.DownloadChunk(forBig.requestId(), 0, tampered));
        Thread.sleep(50);
        assertNull(ServerAvatarCache.load(Hashing.sha256(big)));

        // Forgetting C and clearing its avatars lets revision 2 be fetched as a new download, the
        // sixth request.
        ServerAvatarSource.forget(C);
        AvatarManager.clearAvatars(C);
        AvatarManager.getAvatarForPlayer(C);
        in(new Message.AvatarInfo(C, meta(big, 2)));
        until(() -> sent(Message.DownloadRequest.class).size() == 6);
        serve(sent(Message.DownloadRequest.class).get(5), big, 2);
        until(() -> ServerAvatarCache.load(Hashing.sha256(big)) != null);
        // The cache now holds big, but after time for the load to run C still has no loaded
        // avatar, because the content exceeds the 200-byte uncompressed limit.
        Thread.sleep(100);
        MC.tick();
        assertNull(AvatarManager.getLoadedAvatar(C));
    }

    Avatar localAvatar(int noise) {
        CompoundTag tag = new CompoundTag();
        byte[] data = new byte[noise];
        new Random(noise).nextBytes(data);
        tag.putByteArray("noise", data);
        // A noise-only tag becomes the local user's avatar; localUploaded is reset so each new
        // avatar starts out as not uploaded.
        AvatarManager.getLocalUser().loadAvatar(tag);
        AvatarManager.localUploaded = false;
        return AvatarManager.getLoadedAvatar(FiguraMod.getLocalPlayerUUID());
    }

    Message.UploadBegin begun(int count) throws InterruptedException {
        // Waits until count UploadBegin messages were sent and returns the last one.
        until(() -> sent(Message.UploadBegin.class).size() == count);
        return sent(Message.UploadBegin.class).get(count - 1);
    }

    /**
     * The third limits parameter is 2 here: two upload chunks per tick and two pings in a burst.
     */
    @Test
    void uploadsArePublishedDedupedAndRefusedByTheirRules() throws Exception {
        join(limits(1 << 20, 16 << 20, 2, 256, 4));
        Avatar avatar = localAvatar(100_000);
        assertTrue(ServerAvatarSource.upload(avatar, true));
        var begin = begun(1);
        assertTrue(MC.getChat().messages.get(0).getString().startsWith("[Figura] Uploading your avatar"));
        int chunks = ChunkAssembler.chunkCount(begin.size(), 16_384);
        // The chunk count is worked out from the announced size and 16_384, so the accept matches
        // the upload.
        in(new Message.UploadAccepted(begin.transferId(), 16_384, chunks));
        ServerAvatarSource.tick();
        assertEquals(List.of(0, 1), sent(Message.UploadChunk.class).stream().map(Message.UploadChunk::index).toList(), "two chunks a tick");
        while (sent(Message.UploadCommit.class).isEmpty()) ServerAvatarSource.tick();
        assertEquals(chunks, sent(Message.UploadChunk.class).size());
        // A result naming revision 3 marks the local avatar as uploaded. The toast shows the
        // revision and the first 12 hex digits of the hash.
        in(new Message.UploadResult(begin.transferId(), new AvatarMeta(3, begin.sha256(), begin.size(), 0), null, null));
        assertTrue(AvatarManager.localUploaded);
        assertEquals("Avatar uploaded: revision 3, sha " + Hashing.toHex(begin.sha256()).substring(0, 12), lastToast());
        until(() -> ServerAvatarCache.load(begin.sha256()) != null);

        // published: pings go out within their size and rate
        ServerAvatarSource.sendPing(1, false, new byte[1025]);
        // The 1025-byte ping is not sent, and only two of the three 4-byte pings go out, so two
        // PingOut messages in all.
        for (int i = 0; i < 3; i++) ServerAvatarSource.sendPing(2, true, new byte[4]);
        assertEquals(2, sent(Message.PingOut.class).size());
        int pings = NetworkStuff.pingsReceived;
        in(new Message.PingIn(FiguraMod.getLocalPlayerUUID(), 3, 2, true, new byte[0]));
        in(new Message.PingIn(FiguraMod.getLocalPlayerUUID(), 3, 2, false, new byte[0]));
        // Of two incoming pings from the local player, only the sync one is counted.
        assertEquals(pings + 1, NetworkStuff.pingsReceived, "only sync echoes of our own pings run");

        // Uploading the same avatar again reports success but starts no new transfer.
        assertTrue(ServerAvatarSource.upload(avatar, false));
        until(() -> ServerAvatarSource.canUploadNow());
        assertEquals(1, sent(Message.UploadBegin.class).size(), "already published: nothing is sent again");

        // bad chunking cancels; a late result changes nothing
        Avatar other = localAvatar(10);
        // The accept for this upload announces 5 chunks, a count that does not match its size. The
        // transfer is cancelled, and a late result leaves localUploaded false.
        ServerAvatarSource.upload(other, false);
        var second = begun(2);
        in(new Message.UploadAccepted(second.transferId(), 16_384, 5));
        assertEquals(second.transferId(), sent(Message.CancelTransfer.class).get(0).transferId());
        in(new Message.UploadResult(second.transferId(), new AvatarMeta(4, second.sha256(), second.size(), 0), null, null));
        assertFalse(AvatarManager.localUploaded);

        // auto upload once armed
        Configs.SERVER_AUTO_UPLOAD.value = true;
        // With auto upload on, choosing the local avatar and one tick start a third upload.
        AvatarSources.onLocalAvatarSelected();
        ServerAvatarSource.tick();
        begun(3);
    }

    /**
     * The server allows 1,000 bytes and the avatar carries 50,000 noise bytes. The upload is
     * refused with a toast before any UploadBegin goes out.
     */
    @Test
    void anAvatarOverTheServerLimitIsRefusedLocally() throws Exception {
        join(limits(1_000, 16 << 20, 64, 256, 4));
        ServerAvatarSource.upload(localAvatar(50_000), false);
        until(() -> ServerAvatarSource.canUploadNow());
        assertTrue(lastToast().startsWith("Upload failed: the avatar is "), lastToast());
        assertEquals(List.of(), sent(Message.UploadBegin.class));
    }

    @Test
    void subscriptionsFollowTheOnlinePlayersWithinCapacity() {
        join(limits(1 << 20, 16 << 20, 64, 2, 4));
        MC.connection.onlinePlayers.addAll(List.of(A, B, C));
        ServerAvatarSource.tick();
        assertEquals(List.of(A, B), sent(Message.Subscribe.class).get(0).targets());
        MC.connection.onlinePlayers.remove(A);
        for (int i = 0; i < 10; i++) ServerAvatarSource.tick();
        assertEquals(List.of(A), sent(Message.Unsubscribe.class).get(0).targets());
        assertEquals(List.of(C), sent(Message.Subscribe.class).get(1).targets());
    }

    @Test
    void deleteAnswersAndTransfersTimeOut() throws Exception {
        join(limits(1 << 20, 16 << 20, 64, 256, 4));
        assertTrue(ServerAvatarSource.delete(true));
        assertEquals(1, sent(Message.DeleteOwnAvatar.class).size());
        // A successful DeleteResult shows the deleted toast.
        in(new Message.DeleteResult(true, null, null));
        assertEquals("Avatar deleted from the server", lastToast());

        AvatarManager.getAvatarForPlayer(B);
        in(new Message.AvatarInfo(B, meta(blob(10), 1)));
        ServerAvatarSource.upload(localAvatar(10), false);
        begun(1);
        until(() -> !sent(Message.DownloadRequest.class).isEmpty());
        ServerAvatarSource.delete(false);
        // A download, an upload and a delete are all left unanswered. After 30.3 seconds a single
        // tick fails the upload and the delete with TIMEOUT and asks for the download again,
        // giving two requests.
        Thread.sleep(30_300);
        ServerAvatarSource.tick();
        var toasts = MC.getToastManager().toasts.stream().map(t -> t.title().getString() + ": " + t.message()).toList();
        assertTrue(toasts.contains("Avatar upload failed: Timed out (TIMEOUT)"), toasts.toString());
        assertTrue(toasts.contains("Avatar delete failed: Timed out (TIMEOUT)"), toasts.toString());
        assertEquals(2, sent(Message.DownloadRequest.class).size(), "a timed-out download is asked again");
    }

    @Test
    void theCacheChecksHashesAndPrunes() throws Exception {
        byte[] data = blob(10), hash = Hashing.sha256(data);
        // Data saved under a hash it does not match leaves the cache folder empty.
        ServerAvatarCache.save(Hashing.sha256(new byte[1]), data);
        assertEquals(List.of(), list());
        ServerAvatarCache.save(hash, data);
        // Cache files are named by the lower-case hex hash plus ".nbt".
        Path file = ServerAvatarCache.getDirectory().resolve(Hashing.toHex(hash) + ".nbt");
        assertEquals(List.of(file), list());
        // The modified time is set to zero so the next load shows whether it updates the time.
        Files.setLastModifiedTime(file, FileTime.fromMillis(0));
        assertArrayEquals(data, ServerAvatarCache.load(hash));
        assertTrue(Files.getLastModifiedTime(file).toMillis() > 0, "a load marks it used");
        // Overwriting the file with one byte makes the load fail, and the file is then deleted.
        Files.write(file, new byte[]{1});
        assertNull(ServerAvatarCache.load(hash));
        assertFalse(Files.exists(file), "a corrupt file is deleted");

        ServerAvatarCache.save(hash, data);
        byte[] old = blob(11);
        ServerAvatarCache.save(Hashing.sha256(old), old);
        Path oldFile = ServerAvatarCache.getDirectory().resolve(Hashing.toHex(Hashing.sha256(old)) + ".nbt");
        // 180 * 3_600_000 ms is 180 hours, seven and a half days. cleanup removes that file and
        // the stray notes.txt and keeps the fresh file; clear then empties the folder.
        Files.setLastModifiedTime(oldFile, FileTime.fromMillis(System.currentTimeMillis() - 180 * 3_600_000L));
        Files.writeString(ServerAvatarCache.getDirectory().resolve("notes.txt"), "x");
        ServerAvatarCache.cleanup();
        assertEquals(List.of(file), list());
        ServerAvatarCache.clear();
        assertEquals(List.of(), list());
    }

    static List<Path> list() throws Exception {
        // The listing is unsorted, which is enough because each assert compares against at most
        // one path.
        try (var files = Files.list(ServerAvatarCache.getDirectory())) {
            return files.toList();
        }
    }

    /**
     * The server subcommands are registered under "figura" in a dispatcher of their own. After a
     * HelloRejected, reload returns 1 and sends a new ClientHello, and status prints the mode,
     * active source and handshake state. Once the mode is set to OFFICIAL, upload, delete and
     * reload each return 0 and put their reason in chat.
     */
    @Test
    void commandsReportAndRefuseWithTheirReason() throws Exception {
        CommandDispatcher<FiguraClientCommandSource> commands = new CommandDispatcher<>();
        commands.register(LiteralArgumentBuilder.<FiguraClientCommandSource>literal("figura").then(ServerCommands.getCommand()));
        join(null);
        in(new Message.HelloRejected(2, 2, "old"));
        out.clear();
        assertEquals(1, commands.execute("figura server reload", null));
        assertEquals(1, sent(Message.ClientHello.class).size(), "reload retries a failed handshake");
        commands.execute("figura server status", null);
        List<String> chat = MC.getChat().messages.stream().map(Component::getString).toList();
        assertTrue(chat.contains("  mode: AUTO, active source: SERVER, state: HANDSHAKING"), chat.toString());

        Configs.AVATAR_SOURCE.value = 1;
        AvatarSources.update(true);
        MC.getChat().messages.clear();
        for (String command : List.of("upload", "delete", "reload")) assertEquals(0, commands.execute("figura server " + command, null));
        assertEquals(List.of("[Figura] Upload failed: The avatar source is set to the official backend",
                "[Figura] The avatar source is set to the official backend", "[Figura] The avatar source is set to the official backend"),
                MC.getChat().messages.stream().map(Component::getString).toList());
    }
}
