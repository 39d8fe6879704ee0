package org.dorleza.figura.server.protocol;

import java.util.List;
import java.util.UUID;

/**
 * Typed protocol messages. Each record maps 1:1 to a packet encoded by {@link MessageCodec}.
 */
public sealed interface Message permits Message.Serverbound, Message.Clientbound {

    /**
     * Messages sent client → server.
     */
    sealed interface Serverbound extends Message permits
            ClientHello, GetAvatarInfo, DownloadRequest, UploadBegin, UploadChunk, UploadCommit,
            CancelTransfer, DeleteOwnAvatar, Subscribe, Unsubscribe, PingOut {
    }

    /**
     * Messages sent server → client.
     */
    sealed interface Clientbound extends Message permits
            HelloRejected, ServerHello, AvatarInfo, AvatarChanged, UploadAccepted, UploadResult,
            DownloadBegin, DownloadChunk, PingIn, ErrorReply, DeleteResult {
    }

    /**
     * Which direction a transfer flows from the client's perspective.
     */
    enum TransferKind {
        /**
         * These ids are the u8 written in CancelTransfer.
         */
        UPLOAD(0), DOWNLOAD(1);

        public final int id;

        TransferKind(int id) {
            this.id = id;
        }

        /**
         * An unknown id throws a MALFORMED ProtocolException, unlike ErrorScope.byId, which falls
         * back to GENERAL.
         */
        static TransferKind byId(int id) throws ProtocolException {
            for (TransferKind kind : values()) {
                if (kind.id == id)
                    return kind;
            }
            throw new ProtocolException("Unknown transfer kind " + id);
        }
    }

    /**
     * Where a generic {@link ErrorReply} originates.
     */
    enum ErrorScope {
        GENERAL(0),
        HANDSHAKE(1),
        UPLOAD(2),
        DOWNLOAD(3),
        DELETE(4),
        PING(5),
        SUBSCRIPTION(6),
        INFO(7);

        public final int id;

        ErrorScope(int id) {
            this.id = id;
        }

        /**
         * An unknown scope maps to GENERAL, so an error reply still decodes.
         */
        static ErrorScope byId(int id) {
            for (ErrorScope scope : values()) {
                if (scope.id == id)
                    return scope;
            }
            return GENERAL;
        }
    }

    /**
     * Compatibility range and capabilities offered by the client.
     */
    record ClientHello(int minVersion, int maxVersion, long capabilities, String clientVersion) implements Serverbound {
    }

    /**
     * Requests current avatar metadata for a player.
     */
    record GetAvatarInfo(UUID owner) implements Serverbound {
    }

    /**
     * Starts a download of one specific avatar version.
     */
    record DownloadRequest(int requestId, UUID owner, byte[] sha256) implements Serverbound {
    }

    /**
     * Starts an upload.
     */
    record UploadBegin(int transferId, int size, byte[] sha256) implements Serverbound {
    }

    /**
     * One ordered upload chunk.
     */
    record UploadChunk(int transferId, int index, byte[] data) implements Serverbound {
    }

    /**
     * Request that the server verify and persist an upload.
     */
    record UploadCommit(int transferId) implements Serverbound {
    }

    /**
     * Cancels an in-flight transfer.
     */
    record CancelTransfer(int transferId, TransferKind kind) implements Serverbound {
    }

    /**
     * Deletes the client's own stored avatar.
     */
    record DeleteOwnAvatar() implements Serverbound {
    }

    /**
     * One client-visibility batch update.
     */
    record Subscribe(List<UUID> targets) implements Serverbound {
    }

    /**
     * One client-visibility batch update.
     */
    record Unsubscribe(List<UUID> targets) implements Serverbound {
    }

    /**
     * Client ping forwarded through the server. {@code data} is opaque to the server frame.
     */
    record PingOut(int functionId, boolean sync, byte[] data) implements Serverbound {
    }

    /**
     * Compatibility rejection.
     */
    record HelloRejected(int serverMinVersion, int serverMaxVersion, String reason) implements Clientbound {
    }

    /**
     * Server session limits and identity.
     */
    record ServerHello(int version, UUID serverId, long sessionId, UUID playerId, Limits limits, long flags)
            implements Clientbound {
        /** The server accepts upload streams on this connection. */
        public static final long FLAG_CAN_UPLOAD = 1L;

        /**
         * Tests only bit 0 of flags; any other bits are ignored here.
         */
        public boolean canUpload() {
            return (flags & FLAG_CAN_UPLOAD) != 0;
        }
    }

    /**
     * Avatar metadata. {@code meta} is null when the owner has no stored avatar.
     */
    record AvatarInfo(UUID owner, AvatarMeta meta) implements Clientbound {
    }

    /**
     * Asynchronous avatar metadata change. {@code meta} is null after deletion.
     */
    record AvatarChanged(UUID owner, AvatarMeta meta) implements Clientbound {
    }

    /**
     * chunkSize and chunkCount decode as u31, so the receiver never sees negative values.
     */
    record UploadAccepted(int transferId, int chunkSize, int chunkCount) implements Clientbound {
    }

    /**
     * Exactly one of success/failure is carried: {@code meta} non-null means success.
     */
    record UploadResult(int transferId, AvatarMeta meta, ErrorCode error, String message) implements Clientbound {
        /**
         * Success is decided by meta alone. When meta is null, the encoder writes error.id, so
         * error must then be non-null.
         */
        public boolean ok() {
            return meta != null;
        }
    }

    /**
     * Unlike AvatarInfo, meta is always present here and is always encoded.
     */
    record DownloadBegin(int requestId, UUID owner, AvatarMeta meta, int chunkSize, int chunkCount) implements Clientbound {
    }

    /**
     * Like the other byte[] record fields here, data is compared by array identity in the
     * generated equals and hashCode, not by content.
     */
    record DownloadChunk(int requestId, int index, byte[] data) implements Clientbound {
    }

    /**
     * A subscribed sender's ping. {@code revision} identifies which avatar version the sender was using.
     */
    record PingIn(UUID sender, long revision, int functionId, boolean sync, byte[] data) implements Clientbound {
    }

    /**
     * When their ids are unrecognized, scope decodes as GENERAL and code as UNKNOWN, so this
     * message always decodes.
     */
    record ErrorReply(ErrorScope scope, int refId, ErrorCode code, String message) implements Clientbound {
    }

    /**
     * {@code error} is meaningful only when {@code deleted} is false.
     */
    record DeleteResult(boolean deleted, ErrorCode error, String message) implements Clientbound {
    }
}
