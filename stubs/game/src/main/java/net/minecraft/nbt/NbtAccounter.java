package net.minecraft.nbt;

/** Stand-in for the game's NBT read quota: reading past it fails. */
public final class NbtAccounter {
    private final long quota;
    private long used;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    /**
     * Over quota this stub throws IllegalStateException; the game throws its own
     * NbtAccounterException, also unchecked, with this message.
     */
    public void accountBytes(long bytes) {
        used += bytes;
        if (used > quota)
            throw new IllegalStateException("Tried to read NBT tag that was too big; tried to allocate: " + used + " bytes where max allowed: " + quota);
    }
}
