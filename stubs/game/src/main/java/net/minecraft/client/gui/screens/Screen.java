package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Stand-in for the game's screen: a title and buttons, built when the screen is opened. */
public class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected int width, height;
    public final List<Button> buttons = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Called as the screen opens: the widgets are built again. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        buttons.clear();
        init();
    }

    /** Builds the screen's widgets; a screen without any keeps this. */
    protected void init() {
    }

    protected <T extends Button> T addRenderableWidget(T button) {
        buttons.add(button);
        return button;
    }

    /** Draws the title centred at the top. */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(minecraft.font, title.getString(), (width - minecraft.font.width(title)) / 2, 15, 0xFFFFFF, true);
    }

    /** Once a client tick while open; a screen with nothing to update keeps this. */
    public void tick() {
    }
}
