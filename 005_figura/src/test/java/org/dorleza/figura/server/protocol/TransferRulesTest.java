/*
 * Checks ChunkAssembler, TokenBucket and the hex form from Hashing. ChunkAssembler must take
 * chunks strictly in order, each of exactly the expected length, and yield the bytes only once all
 * have arrived and their SHA-256 matches. Each refusal is a ProtocolException, and the failure
 * helper returns its code. TokenBucket is driven with explicit nanosecond times, so no clock is
 * read.
 */
package org.dorleza.figura.server.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

class TransferRulesTest {
    /**
     * Seeded with the size, so each size gives the same bytes on every run.
     */
    static byte[] content(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    static ErrorCode failure(ProtocolExceptionThrower call) {
        return assertThrows(ProtocolException.class, call::run).code;
    }

    interface ProtocolExceptionThrower {
        void run() throws ProtocolException;
    }

    @Test
    void fortyThousandBytesAssembleFromThreeChunks() throws Exception {
        byte[] data = content(40_000);
        // 40,000 / 16,384 is about 2.44, so three chunks are needed; the last holds 40,000 - 2 ×
        // 16,384 = 7,232 bytes.
        assertEquals(3, ChunkAssembler.chunkCount(40_000, 16_384));
        assertEquals(7_232, ChunkAssembler.chunkLength(40_000, 16_384, 2));
        ChunkAssembler assembler = new ChunkAssembler(40_000, 16_384, Hashing.sha256(data));
        for (int i = 0; i < 3; i++) {
            assertFalse(assembler.isComplete());
            assembler.accept(i, ChunkAssembler.slice(data, 16_384, i));
        }
        assertEquals(7_232, ChunkAssembler.slice(data, 16_384, 2).length);
        assertArrayEquals(data, assembler.finish());
        // Even after finish, a chunk past the three the size calls for is refused.
        assertEquals(ErrorCode.BAD_SEQUENCE, failure(() -> assembler.accept(3, new byte[1])));
    }

    @Test
    void chunksMustComeInOrderWithExactLengthsAndMatchTheHash() throws Exception {
        byte[] data = content(40_000);
        ChunkAssembler assembler = new ChunkAssembler(40_000, 16_384, Hashing.sha256(data));
        assertEquals(ErrorCode.BAD_SEQUENCE, failure(() -> assembler.accept(1, ChunkAssembler.slice(data, 16_384, 1))));
        assertEquals(ErrorCode.BAD_SEQUENCE, failure(() -> assembler.accept(0, new byte[100])));
        // The two refused chunks left no trace, so nothing counts as received.
        assertEquals(0, assembler.received());
        assembler.accept(0, ChunkAssembler.slice(data, 16_384, 0));
        assertEquals(ErrorCode.BAD_SEQUENCE, failure(() -> assembler.accept(0, ChunkAssembler.slice(data, 16_384, 0))));
        assertEquals(ErrorCode.BAD_SEQUENCE, failure(assembler::finish));

        // Ten seeded random bytes are checked against the hash of ten zero bytes; accept takes the
        // chunk, and the mismatch shows only at finish.
        ChunkAssembler wrongHash = new ChunkAssembler(10, 16_384, Hashing.sha256(new byte[10]));
        wrongHash.accept(0, content(10));
        assertEquals(ErrorCode.HASH_MISMATCH, failure(wrongHash::finish));
        assertEquals(ErrorCode.INVALID_AVATAR, failure(() -> new ChunkAssembler(0, 16_384, new byte[32])));
        assertEquals(ErrorCode.MALFORMED, failure(() -> new ChunkAssembler(10, 0, new byte[32])));
        assertEquals(ErrorCode.MALFORMED, failure(() -> new ChunkAssembler(10, 16_384, new byte[31])));
    }

    @Test
    void tokenBucketBurstsRefillsAndIgnoresABackwardsClock() {
        long second = 1_000_000_000L;
        // The trace fits 2 tokens per second with a burst of 3 and a start time of 0: three takes
        // at time 0 empty the bucket, and half a second adds one token.
        TokenBucket bucket = new TokenBucket(2, 3, 0);
        assertTrue(bucket.tryAcquire(0));
        assertTrue(bucket.tryAcquire(0));
        assertTrue(bucket.tryAcquire(0));
        assertFalse(bucket.tryAcquire(0));
        assertTrue(bucket.tryAcquire(second / 2));
        assertFalse(bucket.tryAcquire(second / 2));
        // going back in time adds nothing, and the refill still counts from the latest time
        assertFalse(bucket.tryAcquire(-10 * second));
        // Only 0.25 s has passed since the last take at 0.5 s, which is half a token; by 1 s a
        // whole token has built up.
        assertFalse(bucket.tryAcquire(second / 2 + second / 4));
        assertTrue(bucket.tryAcquire(second));
        // a full minute refills only up to the burst
        assertTrue(bucket.tryAcquire(3, 61 * second));
        assertFalse(bucket.tryAcquire(61 * second));
    }

    @Test
    void hashesAreLowerCaseHex() {
        String hex = Hashing.toHex(Hashing.sha256(new byte[0]));
        // The standard SHA-256 of empty input, in lower case; isHashHex refuses the same digest in
        // upper case or one character short.
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", hex);
        assertTrue(Hashing.isHashHex(hex));
        assertFalse(Hashing.isHashHex(hex.toUpperCase()));
        assertFalse(Hashing.isHashHex(hex.substring(1)));
    }
}
