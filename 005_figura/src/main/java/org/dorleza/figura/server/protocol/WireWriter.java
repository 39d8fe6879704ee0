/*
 * Builds a frame in an in-memory buffer through chained calls, then hands it out with toByteArray.
 * Multi-byte values are split into u16 and u8 writes, high byte first. WireReader must read the
 * fields back in the same order they were written here.
 */
package org.dorleza.figura.server.protocol;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Big-endian frame writer. Byte arrays, strings and UUID lists carry a VarInt count first.
 */
public final class WireWriter {
    private final ByteArrayOutputStream out;

    public WireWriter(int sizeHint) {
        // A hint below 16 starts the buffer at 16 bytes; the buffer grows as needed either way.
        this.out = new ByteArrayOutputStream(Math.max(sizeHint, 16));
    }

    public WireWriter u8(int v) {
        // Only the low 8 bits are written, so u8(256) writes 0.
        out.write(v);
        return this;
    }

    public WireWriter u16(int v) {
        out.write(v >>> 8);
        out.write(v);
        return this;
    }

    public WireWriter i32(int v) {
        // i32(0x01020304) writes 01 02 03 04.
        return u16(v >>> 16).u16(v);
    }

    public WireWriter i64(long v) {
        return i32((int) (v >>> 32)).i32((int) v);
    }

    public WireWriter bool(boolean v) {
        return u8(v ? 1 : 0);
    }

    public WireWriter uuid(UUID id) {
        return i64(id.getMostSignificantBits()).i64(id.getLeastSignificantBits());
    }

    public WireWriter fixed(byte[] bytes) {
        out.writeBytes(bytes);
        return this;
    }

    /**
     * Up to 5 bytes, 7 bits each, low bits first.
     */
    public WireWriter varInt(int v) {
        // For 300, the first pass writes 44 | 0x80 = 0xAC and leaves 2, which is written as-is,
        // giving AC 02. Because the shift is unsigned, negative values always take five bytes.
        while ((v & ~0x7F) != 0) {
            out.write(v & 0x7F | 0x80);
            v >>>= 7;
        }
        out.write(v);
        return this;
    }

    public WireWriter bytes(byte[] bytes) {
        return varInt(bytes.length).fixed(bytes);
    }

    public WireWriter string(String s) {
        // The count is the UTF-8 byte length, not the char count: "é" is one char but two bytes.
        return bytes(s.getBytes(StandardCharsets.UTF_8));
    }

    public WireWriter uuidList(List<UUID> ids) {
        // The VarInt count comes first, then 16 bytes per id.
        varInt(ids.size());
        for (UUID id : ids)
            uuid(id);
        return this;
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
