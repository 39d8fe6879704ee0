/*
 * Reads values one after another from a single byte frame, moving one cursor forward. Callers must
 * read fields in the order WireWriter wrote them and then call expectEnd. Every wider read is
 * built from u8, so each byte passes the same bounds check. Counted reads (bytes, string,
 * uuidList) first read a VarInt length and check it against a caller-given maximum before taking
 * any data.
 */
package org.dorleza.figura.server.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Big-endian frame reader, the counterpart of {@link WireWriter}. A truncated frame, an
 * over-limit count, a negative u31 or a bool other than 0 or 1 throws a MALFORMED
 * {@link ProtocolException}.
 */
public final class WireReader {
    /**
     * The frame is only read, never changed; fixed copies out of it, so returned arrays do not
     * share storage with it.
     */
    private final byte[] data;
    /**
     * Index of the next unread byte. It only moves forward, and a read whose need check fails
     * leaves it where it was.
     */
    private int pos;

    public WireReader(byte[] data) {
        this.data = data;
    }

    private void need(int n) throws ProtocolException {
        // Comparing the remaining length with n, rather than adding n to pos, keeps a very large n
        // from overflowing into a pass; a negative n from a caller is refused the same way.
        if (n < 0 || data.length - pos < n)
            throw new ProtocolException("Truncated frame: need " + n + " bytes at " + pos + " of " + data.length);
    }

    public int u8() throws ProtocolException {
        need(1);
        // The mask turns bytes 0x80 to 0xFF into 128 to 255 instead of negative ints.
        return data[pos++] & 0xFF;
    }

    public int u16() throws ProtocolException {
        // The whole width is checked before the first byte is taken, so a frame with one byte left
        // fails without consuming it.
        need(2);
        // Java evaluates the left call first, so the first byte is the high one: 0x12 then 0x34
        // gives 0x1234.
        return (u8() << 8) | u8();
    }

    public int i32() throws ProtocolException {
        need(4);
        return (u16() << 16) | u16();
    }

    public long i64() throws ProtocolException {
        need(8);
        // The low half is masked to unsigned so that a low i32 of -1 does not sign-fill the top
        // bits: 00 00 00 01 FF FF FF FF gives 0x1FFFFFFFF.
        return ((long) i32() << 32) | (i32() & 0xFFFFFFFFL);
    }

    /** An i32 that must not be negative. */
    public int u31() throws ProtocolException {
        int v = i32();
        if (v < 0)
            throw new ProtocolException("Negative value " + v);
        return v;
    }

    public boolean bool() throws ProtocolException {
        int v = u8();
        if (v > 1)
            throw new ProtocolException("Invalid bool " + v);
        return v == 1;
    }

    public UUID uuid() throws ProtocolException {
        // The arguments are evaluated left to right, so the most significant half is read first,
        // the order WireWriter.uuid writes.
        return new UUID(i64(), i64());
    }

    public byte[] fixed(int n) throws ProtocolException {
        need(n);
        byte[] out = new byte[n];
        System.arraycopy(data, pos, out, 0, n);
        pos += n;
        return out;
    }

    public int varInt() throws ProtocolException {
        int value = 0;
        // Seven bits per byte, lowest first, with bit 0x80 set while more bytes follow. For AC 02:
        // 0xAC gives 44 with more to come, then 2 << 7 adds 256, so the value is 300.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = u8();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0)
                return value;
        }
        // Reached only when all five bytes carried the continuation bit.
        throw new ProtocolException("VarInt longer than 5 bytes");
    }

    private int count(int max, String what) throws ProtocolException {
        int n = varInt();
        // The n < 0 test catches five-byte VarInts whose top bits turn the int negative.
        if (n < 0 || n > max)
            throw new ProtocolException(what + " of " + n + " exceeds " + max);
        return n;
    }

    public byte[] bytes(int max) throws ProtocolException {
        return fixed(count(max, "Byte array"));
    }

    /**
     * At most {@code maxChars} UTF-16 chars; a char takes at most 3 UTF-8 bytes, so longer byte
     * counts are refused before decoding. Invalid UTF-8 is refused too.
     */
    public String string(int maxChars) throws ProtocolException {
        // With maxChars 10, a count of up to 30 bytes is accepted; a count of 31 fails before any
        // bytes are copied.
        byte[] raw = fixed(count(maxChars * 3, "String"));
        String s;
        try {
            s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(raw)).toString();
        } catch (CharacterCodingException e) {
            throw new ProtocolException("Invalid UTF-8 string");
        }
        // The byte bound alone is not enough: 30 ASCII bytes decode to 30 chars, which this check
        // refuses for a limit of 10.
        if (s.length() > maxChars)
            throw new ProtocolException("String of " + s.length() + " chars exceeds " + maxChars);
        return s;
    }

    public List<UUID> uuidList(int max) throws ProtocolException {
        int n = count(max, "UUID list");
        // Because n was already checked against max, the initial capacity cannot be larger than
        // the caller allows.
        List<UUID> ids = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            ids.add(uuid());
        return ids;
    }

    public void expectEnd() throws ProtocolException {
        // Call last, so that a frame carrying extra bytes after its known fields is refused
        // instead of silently accepted.
        if (pos != data.length)
            throw new ProtocolException((data.length - pos) + " trailing bytes");
    }
}
