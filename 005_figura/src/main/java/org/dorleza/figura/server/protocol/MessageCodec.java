/*
 * Turns typed Message records into custom-payload bodies and back, each starting with a one-byte
 * packet id: 0x01 to 0x0B for serverbound and 0x40 to 0x4A for clientbound. encode writes each
 * record's fields through WireWriter in a fixed order. The two decoders read the same fields in
 * the same order through WireReader, bounding variable-length fields by protocol limits and
 * rejecting unknown ids and leftover bytes. AvatarMeta and Limits write and read their own parts
 * inside these frames, and optional metadata is preceded by a presence flag.
 */
package org.dorleza.figura.server.protocol;

/**
 * Encodes and decodes protocol {@link Message}s to/from custom-payload bodies. This class holds
 * the {@code packet_id : u8} mapping so upper layers never deal with raw ids.
 */
public final class MessageCodec {


    // Serverbound packet ids.
    public static final int C2S_CLIENT_HELLO = 0x01;
    public static final int C2S_GET_AVATAR_INFO = 0x02;
    public static final int C2S_DOWNLOAD_REQUEST = 0x03;
    public static final int C2S_UPLOAD_BEGIN = 0x04;
    public static final int C2S_UPLOAD_CHUNK = 0x05;
    public static final int C2S_UPLOAD_COMMIT = 0x06;
    public static final int C2S_CANCEL_TRANSFER = 0x07;
    public static final int C2S_DELETE_OWN_AVATAR = 0x08;
    public static final int C2S_SUBSCRIBE = 0x09;
    public static final int C2S_UNSUBSCRIBE = 0x0A;
    public static final int C2S_PING = 0x0B;

    // Clientbound packet ids.
    public static final int S2C_HELLO_REJECTED = 0x40;
    public static final int S2C_SERVER_HELLO = 0x41;
    public static final int S2C_AVATAR_INFO = 0x42;
    public static final int S2C_AVATAR_CHANGED = 0x43;
    public static final int S2C_UPLOAD_ACCEPTED = 0x44;
    public static final int S2C_UPLOAD_RESULT = 0x45;
    public static final int S2C_DOWNLOAD_BEGIN = 0x46;
    public static final int S2C_DOWNLOAD_CHUNK = 0x47;
    public static final int S2C_PING = 0x48;
    public static final int S2C_ERROR = 0x49;
    public static final int S2C_DELETE_RESULT = 0x4A;

    /** Header bytes of a chunk frame before its data. */
    public static final int CHUNK_OVERHEAD = 14;

    private MessageCodec() {
    }

    /**
     * Encodes a message.
     */
    public static byte[] encode(Message message) {
        // Chunk frames start with room for their data plus the chunk header, while every other
        // message starts at 64 bytes.
        WireWriter w = new WireWriter(message instanceof Message.UploadChunk upload
                ? upload.data().length + CHUNK_OVERHEAD
                : message instanceof Message.DownloadChunk download ? download.data().length + CHUNK_OVERHEAD : 64);
        // A pattern switch over the sealed Message type must be exhaustive, so a new permitted
        // record fails to compile until it gets a case here.
        switch (message) {
            // The version string is cut to MAX_CLIENT_VERSION_LENGTH (64) so that it fits the
            // bound decodeServerbound passes to r.string; truncate also turns null into an empty
            // string.
            case Message.ClientHello m -> w.u8(C2S_CLIENT_HELLO).u16(m.minVersion()).u16(m.maxVersion()).i64(m.capabilities()).string(truncate(m.clientVersion(), FiguraServerProtocol.MAX_CLIENT_VERSION_LENGTH));
            case Message.GetAvatarInfo m -> w.u8(C2S_GET_AVATAR_INFO).uuid(m.owner());
            // hash() throws IllegalArgumentException for digests that are not 32 bytes, because
            // the receiver reads exactly HASH_LENGTH bytes with fixed and would misread the rest
            // of the frame.
            case Message.DownloadRequest m -> w.u8(C2S_DOWNLOAD_REQUEST).i32(m.requestId()).uuid(m.owner()).fixed(hash(m.sha256()));
            case Message.UploadBegin m -> w.u8(C2S_UPLOAD_BEGIN).i32(m.transferId()).i32(m.size()).fixed(hash(m.sha256()));
            case Message.UploadChunk m -> w.u8(C2S_UPLOAD_CHUNK).i32(m.transferId()).i32(m.index()).bytes(m.data());
            case Message.UploadCommit m -> w.u8(C2S_UPLOAD_COMMIT).i32(m.transferId());
            case Message.CancelTransfer m -> w.u8(C2S_CANCEL_TRANSFER).i32(m.transferId()).u8(m.kind().id);
            case Message.DeleteOwnAvatar m -> w.u8(C2S_DELETE_OWN_AVATAR);
            case Message.Subscribe m -> w.u8(C2S_SUBSCRIBE).uuidList(m.targets());
            case Message.Unsubscribe m -> w.u8(C2S_UNSUBSCRIBE).uuidList(m.targets());
            case Message.PingOut m -> w.u8(C2S_PING).i32(m.functionId()).bool(m.sync()).bytes(m.data());
            case Message.HelloRejected m -> w.u8(S2C_HELLO_REJECTED).u16(m.serverMinVersion()).u16(m.serverMaxVersion()).string(truncate(m.reason(), FiguraServerProtocol.MAX_STRING_LENGTH));
            // The limits sit between playerId and flags, the same position in which
            // decodeClientbound calls Limits.read, which rejects chunk sizes outside 1 to
            // HARD_MAX_CHUNK_SIZE.
            case Message.ServerHello m -> {
                w.u8(S2C_SERVER_HELLO).u16(m.version()).uuid(m.serverId()).i64(m.sessionId()).uuid(m.playerId());
                m.limits().write(w);
                w.i64(m.flags());
            }
            // The owner is followed by a boolean presence flag and then, only if meta is non-null,
            // the metadata fields.
            case Message.AvatarInfo m -> writeOptionalMeta(w.u8(S2C_AVATAR_INFO).uuid(m.owner()), m.meta());
            case Message.AvatarChanged m -> writeOptionalMeta(w.u8(S2C_AVATAR_CHANGED).uuid(m.owner()), m.meta());
            case Message.UploadAccepted m -> w.u8(S2C_UPLOAD_ACCEPTED).i32(m.transferId()).i32(m.chunkSize()).i32(m.chunkCount());
            case Message.UploadResult m -> {
                // The ok flag chooses the tail: metadata on success, or a u16 error id and a
                // message on failure. The decoder rebuilds the same shape and leaves the fields of
                // the other branch null.
                w.u8(S2C_UPLOAD_RESULT).i32(m.transferId()).bool(m.ok());
                if (m.ok()) {
                    m.meta().write(w);
                } else {
                    // On the failure branch, error must be non-null because its id is read here.
                    w.u16(m.error().id).string(truncate(m.message(), FiguraServerProtocol.MAX_STRING_LENGTH));
                }
            }
            case Message.DownloadBegin m -> {
                w.u8(S2C_DOWNLOAD_BEGIN).i32(m.requestId()).uuid(m.owner());
                m.meta().write(w);
                w.i32(m.chunkSize()).i32(m.chunkCount());
            }
            case Message.DownloadChunk m -> w.u8(S2C_DOWNLOAD_CHUNK).i32(m.requestId()).i32(m.index()).bytes(m.data());
            case Message.PingIn m -> w.u8(S2C_PING).uuid(m.sender()).i64(m.revision()).i32(m.functionId()).bool(m.sync()).bytes(m.data());
            case Message.ErrorReply m -> w.u8(S2C_ERROR).u8(m.scope().id).i32(m.refId()).u16(m.code().id).string(truncate(m.message(), FiguraServerProtocol.MAX_STRING_LENGTH));
            // Only a failed delete carries an error id and message; a successful one is just the
            // flag.
            case Message.DeleteResult m -> {
                w.u8(S2C_DELETE_RESULT).bool(m.deleted());
                if (!m.deleted())
                    w.u16(m.error().id).string(truncate(m.message(), FiguraServerProtocol.MAX_STRING_LENGTH));
            }
        }
        return w.toByteArray();
    }

    /**
     * Decodes a serverbound message.
     *
     * @throws ProtocolException when the frame is malformed or has an unknown id
     */
    public static Message.Serverbound decodeServerbound(byte[] payload) throws ProtocolException {
        WireReader r = new WireReader(payload);
        int id = r.u8();
        // Java evaluates constructor arguments left to right, so each case consumes fields in the
        // exact order encode wrote them.
        Message.Serverbound message = switch (id) {
            case C2S_CLIENT_HELLO -> new Message.ClientHello(r.u16(), r.u16(), r.i64(), r.string(FiguraServerProtocol.MAX_CLIENT_VERSION_LENGTH));
            case C2S_GET_AVATAR_INFO -> new Message.GetAvatarInfo(r.uuid());
            case C2S_DOWNLOAD_REQUEST -> new Message.DownloadRequest(r.i32(), r.uuid(), r.fixed(FiguraServerProtocol.HASH_LENGTH));
            case C2S_UPLOAD_BEGIN -> new Message.UploadBegin(r.i32(), r.u31(), r.fixed(FiguraServerProtocol.HASH_LENGTH));
            // Chunk data is bounded only by HARD_MAX_CHUNK_SIZE (30000) here; the exact per-chunk
            // length is enforced later by ChunkAssembler.accept.
            case C2S_UPLOAD_CHUNK -> new Message.UploadChunk(r.i32(), r.u31(), r.bytes(FiguraServerProtocol.HARD_MAX_CHUNK_SIZE));
            case C2S_UPLOAD_COMMIT -> new Message.UploadCommit(r.i32());
            // Unlike error codes and scopes, an unknown transfer kind fails the whole frame as
            // MALFORMED.
            case C2S_CANCEL_TRANSFER -> new Message.CancelTransfer(r.i32(), Message.TransferKind.byId(r.u8()));
            case C2S_DELETE_OWN_AVATAR -> new Message.DeleteOwnAvatar();
            case C2S_SUBSCRIBE -> new Message.Subscribe(r.uuidList(FiguraServerProtocol.HARD_MAX_UUID_LIST));
            case C2S_UNSUBSCRIBE -> new Message.Unsubscribe(r.uuidList(FiguraServerProtocol.HARD_MAX_UUID_LIST));
            case C2S_PING -> new Message.PingOut(r.i32(), r.bool(), r.bytes(FiguraServerProtocol.HARD_MAX_PING_SIZE));
            default -> throw new ProtocolException("Unknown serverbound message type 0x" + Integer.toHexString(id));
        };
        // A frame must hold exactly one message, so any bytes left after the fields raise an error
        // instead of being ignored.
        r.expectEnd();
        return message;
    }

    /**
     * Decodes a clientbound message.
     *
     * @throws ProtocolException when the frame is malformed or has an unknown id
     */
    public static Message.Clientbound decodeClientbound(byte[] payload) throws ProtocolException {
        WireReader r = new WireReader(payload);
        int id = r.u8();
        Message.Clientbound message = switch (id) {
            case S2C_HELLO_REJECTED -> new Message.HelloRejected(r.u16(), r.u16(), r.string(FiguraServerProtocol.MAX_STRING_LENGTH));
            case S2C_SERVER_HELLO -> new Message.ServerHello(r.u16(), r.uuid(), r.i64(), r.uuid(), Limits.read(r), r.i64());
            case S2C_AVATAR_INFO -> new Message.AvatarInfo(r.uuid(), readOptionalMeta(r));
            case S2C_AVATAR_CHANGED -> new Message.AvatarChanged(r.uuid(), readOptionalMeta(r));
            case S2C_UPLOAD_ACCEPTED -> new Message.UploadAccepted(r.i32(), r.u31(), r.u31());
            case S2C_UPLOAD_RESULT -> {
                int transferId = r.i32();
                // The transfer id is read into a local first because the flag that follows decides
                // which of the two tails is read next.
                yield r.bool()
                        ? new Message.UploadResult(transferId, AvatarMeta.read(r), null, null)
                        : new Message.UploadResult(transferId, null, ErrorCode.byId(r.u16()), r.string(FiguraServerProtocol.MAX_STRING_LENGTH));
            }
            case S2C_DOWNLOAD_BEGIN -> new Message.DownloadBegin(r.i32(), r.uuid(), AvatarMeta.read(r), r.u31(), r.u31());
            case S2C_DOWNLOAD_CHUNK -> new Message.DownloadChunk(r.i32(), r.u31(), r.bytes(FiguraServerProtocol.HARD_MAX_CHUNK_SIZE));
            case S2C_PING -> new Message.PingIn(r.uuid(), r.i64(), r.i32(), r.bool(), r.bytes(FiguraServerProtocol.HARD_MAX_PING_SIZE));
            // Unfamiliar scope and code ids decode to GENERAL and UNKNOWN rather than failing, so
            // an error reply always reaches the caller.
            case S2C_ERROR -> new Message.ErrorReply(Message.ErrorScope.byId(r.u8()), r.i32(), ErrorCode.byId(r.u16()), r.string(FiguraServerProtocol.MAX_STRING_LENGTH));
            case S2C_DELETE_RESULT -> r.bool()
                    ? new Message.DeleteResult(true, null, null)
                    : new Message.DeleteResult(false, ErrorCode.byId(r.u16()), r.string(FiguraServerProtocol.MAX_STRING_LENGTH));
            default -> throw new ProtocolException("Unknown clientbound message type 0x" + Integer.toHexString(id));
        };
        // Clientbound frames get the same check for leftover bytes as serverbound ones.
        r.expectEnd();
        return message;
    }

    /**
     * Returns the writer so it can be used as the expression of a switch arm.
     */
    private static WireWriter writeOptionalMeta(WireWriter w, AvatarMeta meta) {
        w.bool(meta != null);
        if (meta != null)
            meta.write(w);
        return w;
    }

    /**
     * Mirrors writeOptionalMeta: a false flag yields null, which AvatarInfo and AvatarChanged read
     * as no stored avatar or a deletion.
     */
    private static AvatarMeta readOptionalMeta(WireReader r) throws ProtocolException {
        return r.bool() ? AvatarMeta.read(r) : null;
    }

    /**
     * Returns the same array unchanged once its length is valid; only the length is checked.
     */
    private static byte[] hash(byte[] hash) {
        if (hash.length != FiguraServerProtocol.HASH_LENGTH)
            throw new IllegalArgumentException("Invalid hash length " + hash.length);
        return hash;
    }

    /**
     * Limits a string to max chars counted as Java chars; for example, a 70-char client version
     * keeps its first 64.
     */
    private static String truncate(String s, int max) {
        if (s == null)
            return "";
        return s.length() > max ? s.substring(0, max) : s;
    }
}
