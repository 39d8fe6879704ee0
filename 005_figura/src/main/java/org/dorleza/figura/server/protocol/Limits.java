package org.dorleza.figura.server.protocol;

/**
 * Operational limits advertised by the server. {@link #clamped()} bounds every value by
 * protocol-level maximums.
 */
public record Limits(
        /** Payload bytes per chunk frame. */
        int chunkSize,
        /** Maximum avatar version size, in bytes. */
        int maxAvatarSize,
        /** Maximum uncompressed avatar size, in bytes. */
        int maxUncompressedSize,
        /** Transfer timeout, in milliseconds. */
        int transferTimeoutMillis,
        /** Maximum ping payload size, in bytes. */
        int maxPingSize,
        /** Ping send rate limit, messages per second. */
        int pingsPerSecond,
        /** Ping send burst size, messages. */
        int pingBurst,
        /** Maximum number of subscribed targets per client. */
        int maxSubscriptions,
        /** Maximum concurrent download transfers per client. */
        int maxConcurrentDownloads
) {
    /**
     * Default limits.
     */
    public static final Limits DEFAULT = new Limits(
            16_384,
            1024 * 1024,
            16 * 1024 * 1024,
            30_000,
            1024,
            32,
            64,
            256,
            4
    );

    /**
     * @return these limits with every field clamped to protocol-level safe ranges
     */
    public Limits clamped() {
        // Lower bounds are a 1,024-byte chunk, a timeout between 1,000 and 600,000 ms, and at
        // least one concurrent download. The ping, rate and subscription limits may be 0.
        return new Limits(
                clamp(chunkSize, 1024, FiguraServerProtocol.HARD_MAX_CHUNK_SIZE),
                clamp(maxAvatarSize, 1, FiguraServerProtocol.HARD_MAX_AVATAR_SIZE),
                clamp(maxUncompressedSize, 1, Integer.MAX_VALUE),
                clamp(transferTimeoutMillis, 1_000, 600_000),
                clamp(maxPingSize, 0, FiguraServerProtocol.HARD_MAX_PING_SIZE),
                clamp(pingsPerSecond, 0, 10_000),
                clamp(pingBurst, 0, 10_000),
                clamp(maxSubscriptions, 0, FiguraServerProtocol.HARD_MAX_UUID_LIST),
                clamp(maxConcurrentDownloads, 1, 64)
        );
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * The field order here must match the argument order in read.
     */
    void write(WireWriter w) {
        w.i32(chunkSize).i32(maxAvatarSize).i32(maxUncompressedSize).i32(transferTimeoutMillis)
                .i32(maxPingSize).i32(pingsPerSecond).i32(pingBurst).i32(maxSubscriptions)
                .i32(maxConcurrentDownloads);
    }

    /**
     * Every field is read as u31, so negatives never decode. Only chunkSize is range-checked; the
     * others are kept as sent, without clamping.
     */
    static Limits read(WireReader r) throws ProtocolException {
        Limits limits = new Limits(
                r.u31(), r.u31(), r.u31(), r.u31(), r.u31(), r.u31(), r.u31(), r.u31(), r.u31()
        );
        // A chunkSize of 0 would divide by zero in ChunkAssembler.chunkCount.
        if (limits.chunkSize < 1 || limits.chunkSize > FiguraServerProtocol.HARD_MAX_CHUNK_SIZE)
            throw new ProtocolException("Invalid chunk size " + limits.chunkSize);
        return limits;
    }
}
