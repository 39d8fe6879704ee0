/*
 * Rebuilds a chunked transfer into one buffer sized to the announced total and checks its SHA-256
 * at the end. Callers construct it with the size, chunk size and digest, feed chunks with accept
 * for indices 0 through chunkCount-1 strictly in order, then call finish, which verifies the
 * digest and returns the bytes. The static chunkCount, chunkLength and slice share one split rule,
 * so sender and receiver agree on chunk boundaries.
 */
package org.dorleza.figura.server.protocol;

import java.util.Arrays;

/**
 * Receiving side of a chunked transfer: collects chunk frames in order and verifies the final
 * content hash.
 */
public final class ChunkAssembler {
    private final byte[] buffer;
    private final byte[] expectedHash;
    private final int chunkSize;
    private final int chunkCount;
    private int nextIndex;
    private int written;

    public ChunkAssembler(int totalSize, int chunkSize, byte[] expectedHash) throws ProtocolException {
        if (totalSize < 1)
            throw new ProtocolException(ErrorCode.INVALID_AVATAR, "Empty transfer");
        if (chunkSize < 1)
            throw new ProtocolException("Invalid chunk size " + chunkSize);
        if (expectedHash.length != FiguraServerProtocol.HASH_LENGTH)
            throw new ProtocolException("Invalid hash length " + expectedHash.length);
        this.buffer = new byte[totalSize];
        // Copied so that later changes to the caller's array cannot alter the digest checked in
        // finish.
        this.expectedHash = expectedHash.clone();
        this.chunkSize = chunkSize;
        this.chunkCount = chunkCount(totalSize, chunkSize);
    }

    public static int chunkCount(int totalSize, int chunkSize) {
        // Ceiling division done in long so that totalSize + chunkSize cannot overflow int; for
        // example, 40000 bytes at 16384 per chunk gives (40000+16383)/16384 = 3 chunks.
        return (int) (((long) totalSize + chunkSize - 1) / chunkSize);
    }

    public static int chunkLength(int totalSize, int chunkSize, int index) {
        long start = (long) index * chunkSize;
        // Every chunk is full except possibly the last: for 40000 bytes at 16384, index 2 starts
        // at 32768 and gets min(16384, 7232) = 7232 bytes.
        return (int) Math.min(chunkSize, totalSize - start);
    }

    public int chunkCount() {
        return chunkCount;
    }

    public int received() {
        return nextIndex;
    }

    public boolean isComplete() {
        return nextIndex == chunkCount;
    }

    public void accept(int index, byte[] data) throws ProtocolException {
        if (isComplete())
            throw new ProtocolException(ErrorCode.BAD_SEQUENCE, "Transfer already complete");
        if (index != nextIndex)
            throw new ProtocolException(ErrorCode.BAD_SEQUENCE, "Expected chunk " + nextIndex + ", got " + index);
        int expected = chunkLength(buffer.length, chunkSize, index);
        if (data.length != expected)
            throw new ProtocolException(ErrorCode.BAD_SEQUENCE, "Chunk " + index + " has " + data.length + " bytes, expected " + expected);
        // Chunks arrive in order with exact lengths, so written always equals index times
        // chunkSize here, and the length check above keeps the copy inside the buffer.
        System.arraycopy(data, 0, buffer, written, data.length);
        written += data.length;
        nextIndex++;
    }

    /**
     * @return the assembled content, verified against the advertised hash
     */
    public byte[] finish() throws ProtocolException {
        if (!isComplete())
            throw new ProtocolException(ErrorCode.BAD_SEQUENCE, "Transfer incomplete: " + nextIndex + "/" + chunkCount + " chunks");
        // The digest is checked only once every chunk is in, so a corrupted chunk is detected here
        // rather than in accept.
        if (!Arrays.equals(Hashing.sha256(buffer), expectedHash))
            throw new ProtocolException(ErrorCode.HASH_MISMATCH, "SHA-256 mismatch");
        return buffer;
    }

    /**
     * Splits content into chunk frames, the producer side of the same math.
     */
    public static byte[] slice(byte[] data, int chunkSize, int index) {
        int start = index * chunkSize;
        return Arrays.copyOfRange(data, start, start + chunkLength(data.length, chunkSize, index));
    }
}
