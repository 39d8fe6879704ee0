package net.minecraft.network.chat;

/** Stand-in for the game's text style: only the colour, null when unset. */
public record Style(Integer color) {
    public static final Style EMPTY = new Style(null);

    public Style withColor(int rgb) {
        return new Style(rgb);
    }
}
