/*
 * Describes one stored avatar version by its revision, SHA-256 digest, byte size and update time,
 * and serializes these four fields in a fixed order that read mirrors exactly. Equality and
 * hashing are overridden so the digest array is compared by content rather than by reference.
 */
package org.dorleza.figura.server.protocol;

import java.util.Arrays;

/**
 * Public metadata describing one version of an owner's avatar.
 */
public record AvatarMeta(
        long revision,
        byte[] sha256,
        int size,
        long updatedAt
) {
    /**
     * Rejects any digest that is not HASH_LENGTH (32) bytes, so every instance carries a full
     * SHA-256 and read, which takes exactly that many bytes, always passes this check.
     */
    public AvatarMeta {
        if (sha256.length != FiguraServerProtocol.HASH_LENGTH)
            throw new IllegalArgumentException("Invalid hash length " + sha256.length);
    }

    public String hashHex() {
        return Hashing.toHex(sha256);
    }

    void write(WireWriter w) {
        w.i64(revision).fixed(sha256).i32(size).i64(updatedAt);
    }

    static AvatarMeta read(WireReader r) throws ProtocolException {
        long revision = r.i64();
        byte[] hash = r.fixed(FiguraServerProtocol.HASH_LENGTH);
        int size = r.u31();
        long updatedAt = r.i64();
        return new AvatarMeta(revision, hash, size, updatedAt);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AvatarMeta m && m.revision == revision && m.size == size
                && m.updatedAt == updatedAt && Arrays.equals(m.sha256, sha256);
    }

    @Override
    public int hashCode() {
        // Uses only the revision and the digest contents; equal instances share both, so this
        // stays consistent with equals.
        return Long.hashCode(revision) * 31 + Arrays.hashCode(sha256);
    }

    @Override
    public String toString() {
        return "AvatarMeta[revision=" + revision + ", sha256=" + hashHex() + ", size=" + size + ", updatedAt=" + updatedAt + "]";
    }
}
