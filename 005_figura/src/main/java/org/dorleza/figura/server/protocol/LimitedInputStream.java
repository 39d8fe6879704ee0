package org.dorleza.figura.server.protocol;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes reads through until more than {@code limit} bytes were read, then fails.
 */
public final class LimitedInputStream extends FilterInputStream {
    private final long limit;
    private long count;

    public LimitedInputStream(InputStream in, long limit) {
        super(in);
        this.limit = limit;
    }

    private int counted(int n) throws IOException {
        if (n > 0 && (count += n) > limit)
            throw new IOException("Stream exceeds the limit of " + limit + " bytes");
        return n;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0)
            counted(1);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // One byte past the limit is enough to tell that it was exceeded.
        return counted(super.read(b, off, (int) Math.min(len, limit - count + 1)));
    }

    @Override
    public long skip(long n) throws IOException {
        return counted((int) super.skip(Math.min(n, limit - count + 1)));
    }
}
