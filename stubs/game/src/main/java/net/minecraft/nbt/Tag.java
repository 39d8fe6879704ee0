package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for the game's NBT tag: its type id and its payload in the binary format; the kinds the project writes. */
public interface Tag {
    byte TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_COMPOUND = 10;

    byte getId();

    void write(DataOutput out) throws IOException;

    /** Reads one payload of the given type, counting its bytes against the quota. */
    static Tag read(byte id, DataInput in, NbtAccounter accounter, int depth) throws IOException {
        return switch (id) {
            case TAG_BYTE_ARRAY -> {
                int length = in.readInt();
                accounter.accountBytes(24 + (long) length);
                byte[] data = new byte[length];
                in.readFully(data);
                yield new ByteArrayTag(data);
            }
            case TAG_STRING -> {
                accounter.accountBytes(36);
                String s = in.readUTF();
                accounter.accountBytes(2L * s.length());
                yield StringTag.valueOf(s);
            }
            case TAG_COMPOUND -> CompoundTag.readPayload(in, accounter, depth);
            default -> throw new IOException("Unknown NBT tag type " + id);
        };
    }
}
