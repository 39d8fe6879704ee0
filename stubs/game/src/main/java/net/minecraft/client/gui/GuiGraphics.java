package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game's GUI drawing context: it records every string drawn on it. */
public class GuiGraphics {
    public record DrawnString(String text, int x, int y, int color, boolean shadow) {
    }

    private final int width;
    private final int height;
    public final List<DrawnString> drawn = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        // Records the string instead of drawing it.
        drawn.add(new DrawnString(text, x, y, color, dropShadow));
        return x + font.width(text);
    }
}
