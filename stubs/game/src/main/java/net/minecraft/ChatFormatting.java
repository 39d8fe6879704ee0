package net.minecraft;

/** Stand-in for the game's chat formatting codes: the colours the project uses. */
public enum ChatFormatting {
    WHITE(0xFFFFFF), RED(0xFF5555), GRAY(0xAAAAAA), GREEN(0x55FF55), YELLOW(0xFFFF55);

    public final int color;

    ChatFormatting(int color) {
        this.color = color;
    }
}
