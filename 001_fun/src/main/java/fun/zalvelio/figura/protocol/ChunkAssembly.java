/*
 * Rebuilds one transfer from chunks that must arrive in order starting at offset zero; accept
 * returns the whole array after the last chunk and null before it, and clear drops a partial
 * transfer.
 */
package fun.zalvelio.figura.protocol;

public final class ChunkAssembly {
    private byte[] bytes;
    private int next;

    public byte[] accept(int total, int offset, byte[] chunk, int limit) {
        // For example, total 20000 accepts 16384 bytes at offset 0, then 3616 bytes at offset
        // 16384, ending exactly at total.
        if (total < 1 || total > limit || offset < 0 || chunk.length < 1
                || chunk.length > AvatarPayload.CHUNK || offset > total - chunk.length) {
            throw new IllegalArgumentException("Invalid avatar chunk");
        }
        if (offset == 0) {
            // A new offset-zero chunk while a transfer is pending is rejected; call clear first to
            // restart.
            if (bytes != null) throw new IllegalArgumentException("Transfer already in progress");
            bytes = new byte[total];
            next = 0;
        }
        // Also rejects a chunk arriving with no started transfer or with a changed total.
        if (bytes == null || bytes.length != total || offset != next) {
            throw new IllegalArgumentException("Out-of-order avatar chunk");
        }
        System.arraycopy(chunk, 0, bytes, next, chunk.length);
        next += chunk.length;
        if (next == total) {
            byte[] result = bytes;
            clear();
            return result;
        }
        return null;
    }

    public void clear() {
        bytes = null;
        next = 0;
    }
}
