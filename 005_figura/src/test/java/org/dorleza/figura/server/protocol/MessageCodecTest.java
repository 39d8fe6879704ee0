/*
 * Checks the wire codec from both sides: every message type must encode and decode back to equal
 * fields, and hand-built bad frames must be refused with ErrorCode.MALFORMED. The bad frames are
 * written field by field with WireWriter, so one field can be broken while the rest stays
 * well-formed. Further tests pin the encoder's own rules, the chunk header size, Limits clamping,
 * version negotiation, the fallbacks for unknown ids and content equality of AvatarMeta.
 */
package org.dorleza.figura.server.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class MessageCodecTest {
    static final UUID A = UUID.fromString("0b1c2d3e-4f50-4a61-8b72-9c8d7e6f5a4b"), B = new UUID(1, 2);
    static final byte[] HASH = Hashing.sha256(new byte[]{1, 2, 3});
    static final AvatarMeta META = new AvatarMeta(4, HASH, 40_000, 1_700_000_000_000L);

    /**
     * UploadResult and DeleteResult appear twice, once in the success form with null error fields
     * and once in the failure form; AvatarChanged with a null meta checks that a null survives the
     * round trip.
     */
    static Stream<Message> messages() {
        return Stream.of(
                new Message.ClientHello(1, 1, 0, "figura/0.1.6"),
                new Message.GetAvatarInfo(A),
                new Message.DownloadRequest(7, A, HASH),
                new Message.UploadBegin(8, 40_000, HASH),
                new Message.UploadChunk(8, 2, new byte[]{9, 8, 7}),
                new Message.UploadCommit(8),
                new Message.CancelTransfer(9, Message.TransferKind.DOWNLOAD),
                new Message.DeleteOwnAvatar(),
                new Message.Subscribe(List.of(A, B)),
                new Message.Unsubscribe(List.of(B)),
                new Message.PingOut(3, true, new byte[]{5}),
                new Message.HelloRejected(2, 3, "too old"),
                new Message.ServerHello(1, B, 42L, A, Limits.DEFAULT, Message.ServerHello.FLAG_CAN_UPLOAD),
                new Message.AvatarInfo(A, META),
                new Message.AvatarChanged(A, null),
                new Message.UploadAccepted(8, 16_384, 3),
                new Message.UploadResult(8, META, null, null),
                new Message.UploadResult(8, null, ErrorCode.TOO_LARGE, "too big"),
                new Message.DownloadBegin(5, A, META, 16_384, 3),
                new Message.DownloadChunk(5, 0, new byte[]{1, 1}),
                new Message.PingIn(A, 4L, 2, false, new byte[]{6, 6}),
                new Message.ErrorReply(Message.ErrorScope.DOWNLOAD, 5, ErrorCode.BUSY, "later"),
                new Message.DeleteResult(true, null, null),
                new Message.DeleteResult(false, ErrorCode.FORBIDDEN, "no"));
    }

    static Message decode(byte[] frame, boolean serverbound) throws ProtocolException {
        return serverbound ? MessageCodec.decodeServerbound(frame) : MessageCodec.decodeClientbound(frame);
    }

    @ParameterizedTest
    @MethodSource("messages")
    void everyMessageRoundTrips(Message message) throws Exception {
        Message decoded = decode(MessageCodec.encode(message), message instanceof Message.Serverbound);
        assertEquals(message.getClass(), decoded.getClass());
        // Compared one component at a time because a record's generated equals compares array
        // components by reference, so records holding equal bytes in different arrays would not be
        // equal.
        for (RecordComponent c : message.getClass().getRecordComponents()) {
            Object expected = c.getAccessor().invoke(message), actual = c.getAccessor().invoke(decoded);
            if (expected instanceof byte[] bytes) assertArrayEquals(bytes, (byte[]) actual, c.getName());
            else assertEquals(expected, actual, c.getName());
        }
    }

    @Test
    void allTwentyTwoMessageTypesAreCovered() {
        // The stream has 24 entries but 22 distinct classes, 11 serverbound and 11 clientbound; a
        // new message type needs an entry in messages() and a higher number here.
        assertEquals(11 + 11, messages().map(Object::getClass).distinct().count());
    }

    static Stream<Object[]> malformed() {
        byte[] info = MessageCodec.encode(new Message.GetAvatarInfo(A));
        byte[] commit = MessageCodec.encode(new Message.UploadCommit(1));
        byte[] trailing = new byte[commit.length + 1];
        System.arraycopy(commit, 0, trailing, 0, commit.length);
        List<UUID> tooMany = new ArrayList<>(Collections.nCopies(1025, A));
        // Each case breaks one rule in an otherwise well-formed frame: one byte short, one extra
        // zero byte, no bytes, an unknown id, -1 where a non-negative int is needed, 2 as a
        // boolean, over-long fields (1025 string chars, 65 version chars, 30,001 bytes, 1025
        // UUIDs), transfer kind 7, and chunk size 0.
        return Stream.of(
                new Object[]{"truncated", true, java.util.Arrays.copyOf(info, info.length - 1)},
                new Object[]{"empty", false, new byte[0]},
                new Object[]{"trailing byte", true, trailing},
                new Object[]{"unknown serverbound id", true, new byte[]{0x40}},
                new Object[]{"unknown clientbound id", false, new byte[]{0x7F}},
                new Object[]{"negative u31", true, new WireWriter(64).u8(MessageCodec.C2S_UPLOAD_BEGIN).i32(1).i32(-1).fixed(HASH).toByteArray()},
                new Object[]{"bool 2", true, new WireWriter(64).u8(MessageCodec.C2S_PING).i32(1).u8(2).bytes(new byte[0]).toByteArray()},
                new Object[]{"long string", false, new WireWriter(64).u8(MessageCodec.S2C_HELLO_REJECTED).u16(1).u16(1).string("x".repeat(1025)).toByteArray()},
                new Object[]{"long client version", true, new WireWriter(64).u8(MessageCodec.C2S_CLIENT_HELLO).u16(1).u16(1).i64(0).string("v".repeat(65)).toByteArray()},
                new Object[]{"long byte array", false, new WireWriter(64).u8(MessageCodec.S2C_DOWNLOAD_CHUNK).i32(1).i32(0).bytes(new byte[30_001]).toByteArray()},
                new Object[]{"long uuid list", true, new WireWriter(64).u8(MessageCodec.C2S_SUBSCRIBE).uuidList(tooMany).toByteArray()},
                new Object[]{"unknown transfer kind", true, new WireWriter(64).u8(MessageCodec.C2S_CANCEL_TRANSFER).i32(1).u8(7).toByteArray()},
                new Object[]{"chunk size 0", false, serverHelloWithChunkSize(0)});
    }

    /**
     * Rebuilds Limits.DEFAULT with only the chunk size replaced; the arguments follow the Limits
     * constructor order, so a new Limits field must be added here too.
     */
    static byte[] serverHelloWithChunkSize(int chunkSize) {
        Limits d = Limits.DEFAULT;
        return MessageCodec.encode(new Message.ServerHello(1, A, 1, B, new Limits(chunkSize, d.maxAvatarSize(),
                d.maxUncompressedSize(), d.transferTimeoutMillis(), d.maxPingSize(), d.pingsPerSecond(), d.pingBurst(),
                d.maxSubscriptions(), d.maxConcurrentDownloads()), 0));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("malformed")
    void malformedFramesAreRefused(String name, boolean serverbound, byte[] frame) {
        // The refusal must be a ProtocolException carrying MALFORMED; any other exception type or
        // code fails the case.
        assertEquals(ErrorCode.MALFORMED, assertThrows(ProtocolException.class, () -> decode(frame, serverbound)).code);
    }

    @Test
    void chunkFrameHeaderFitsTheOverhead() {
        // Uses the largest payload and the largest ids; frame.length - data.length is everything
        // the frame adds to the bytes, and it must fit within CHUNK_OVERHEAD.
        byte[] data = new byte[FiguraServerProtocol.HARD_MAX_CHUNK_SIZE];
        byte[] frame = MessageCodec.encode(new Message.DownloadChunk(Integer.MAX_VALUE, Integer.MAX_VALUE, data));
        assertEquals(true, frame.length - data.length <= MessageCodec.CHUNK_OVERHEAD);
    }

    @Test
    void encoderTruncatesStringsAndRefusesBadHashes() throws Exception {
        // The encoder cuts the 70-character version to 64 instead of failing, while the decoder
        // refuses 65 characters, so the frame still decodes; a 31-byte hash fails at encode time
        // with IllegalArgumentException instead.
        var hello = (Message.ClientHello) MessageCodec.decodeServerbound(
                MessageCodec.encode(new Message.ClientHello(1, 1, 0, "v".repeat(70))));
        assertEquals(64, hello.clientVersion().length());
        assertThrows(IllegalArgumentException.class, () -> MessageCodec.encode(new Message.DownloadRequest(1, A, new byte[31])));
    }

    @Test
    void limitsClampAndVersionsNegotiate() throws Exception {
        // Low end: chunkSize 1 rises to 1024, maxAvatarSize -5 and maxUncompressedSize 0 rise to
        // 1, the timeout 5 rises to 1000, the four -1 fields rise to 0, and maxConcurrentDownloads
        // 0 rises to 1.
        assertEquals(new Limits(1024, 1, 1, 1_000, 0, 0, 0, 0, 1), new Limits(1, -5, 0, 5, -1, -1, -1, -1, 0).clamped());
        // High end: chunk and ping size stop at 30,000, avatar size at 64 MiB, timeout at 600,000,
        // pingsPerSecond and pingBurst at 10,000, subscriptions at 1024 and downloads at 64, while
        // maxUncompressedSize keeps Integer.MAX_VALUE.
        assertEquals(new Limits(30_000, 64 << 20, Integer.MAX_VALUE, 600_000, 30_000, 10_000, 10_000, 1024, 64),
                new Limits(99_999, Integer.MAX_VALUE, Integer.MAX_VALUE, 999_999, 99_999, 99_999, 99_999, 9_999, 999).clamped());
        assertEquals(Limits.DEFAULT, Limits.DEFAULT.clamped());
        assertEquals(16_384, ((Message.ServerHello) MessageCodec.decodeClientbound(serverHelloWithChunkSize(16_384))).limits().chunkSize());
        // The cases agree with taking the highest version two ranges share: 1..3 and 2..5 give 3,
        // 2..2 and 1..4 give 2, and the disjoint 1..1 and 2..2 give -1.
        assertEquals(3, FiguraServerProtocol.negotiate(1, 3, 2, 5));
        assertEquals(2, FiguraServerProtocol.negotiate(2, 2, 1, 4));
        assertEquals(-1, FiguraServerProtocol.negotiate(1, 1, 2, 2));
    }

    @Test
    void unknownCodesFallBackAndMetaComparesByContent() {
        // Unknown ids fall back to UNKNOWN and GENERAL instead of throwing, while known ids such
        // as 15 and 7 map to their constants.
        assertEquals(ErrorCode.UNKNOWN, ErrorCode.byId(999));
        assertEquals(ErrorCode.CHANGED, ErrorCode.byId(15));
        assertEquals(Message.ErrorScope.GENERAL, Message.ErrorScope.byId(200));
        assertEquals(Message.ErrorScope.INFO, Message.ErrorScope.byId(7));
        // The hash is cloned, so equality and hashCode must come from the array contents; changing
        // only the first field breaks equality, and a 16-byte hash is refused by the constructor.
        AvatarMeta copy = new AvatarMeta(4, HASH.clone(), 40_000, 1_700_000_000_000L);
        assertEquals(META, copy);
        assertEquals(META.hashCode(), copy.hashCode());
        assertEquals(false, META.equals(new AvatarMeta(5, HASH, 40_000, 1_700_000_000_000L)));
        assertThrows(IllegalArgumentException.class, () -> new AvatarMeta(1, new byte[16], 1, 1));
    }
}
