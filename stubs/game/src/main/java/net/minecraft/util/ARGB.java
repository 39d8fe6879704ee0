package net.minecraft.util;

/** Stand-in for the game's ARGB colour helpers. */
public final class ARGB {
    private ARGB() {
    }

    public static int opaque(int color) {
        return color | 0xFF000000;
    }
}
