package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Stand-in for the game's compound tag: named tags in insertion order. */
public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    public void putByteArray(String key, byte[] value) {
        put(key, new ByteArrayTag(value));
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public String getStringOr(String key, String fallback) {
        return tags.get(key) instanceof StringTag s ? s.value() : fallback;
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public byte getId() {
        return TAG_COMPOUND;
    }

    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    static CompoundTag readPayload(DataInput in, NbtAccounter accounter, int depth) throws IOException {
        // The game counts nesting depth in NbtAccounter and fails with its unchecked
        // NbtAccounterException past 512; this stub checks depth here and throws IOException.
        if (depth > 512) throw new IOException("NBT nested deeper than 512");
        accounter.accountBytes(48);
        CompoundTag tag = new CompoundTag();
        for (byte id; (id = in.readByte()) != 0; ) {
            String key = in.readUTF();
            accounter.accountBytes(28 + 2L * key.length());
            tag.put(key, Tag.read(id, in, accounter, depth + 1));
        }
        return tag;
    }
}
