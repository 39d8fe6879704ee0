package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for the game's long tag. */
public record LongTag(long value) implements Tag {
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    public byte getId() {
        return TAG_LONG;
    }

    public void write(DataOutput out) throws IOException {
        out.writeLong(value);
    }

    public Tag copy() {
        return this;
    }
}
