package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for the game's string tag. */
public record StringTag(String value) implements Tag {
    /**
     * A new tag is made each time here, while the game reuses one shared instance for empty text.
     */
    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    public byte getId() {
        return TAG_STRING;
    }

    public void write(DataOutput out) throws IOException {
        out.writeUTF(value);
    }
}
