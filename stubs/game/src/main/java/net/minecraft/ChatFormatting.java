package net.minecraft;

/** Stand-in for the game's chat formatting codes: the colours the project uses. */
public enum ChatFormatting {
    WHITE(0xFFFFFF), RED(0xFF5555);

    public final int color;

    ChatFormatting(int color) {
        this.color = color;
    }
}
