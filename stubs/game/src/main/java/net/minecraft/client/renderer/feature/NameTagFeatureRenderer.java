package net.minecraft.client.renderer.feature;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.feature.submit.TranslucentSubmit;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

/** Stand-in for the game's name tag feature renderer: what a submitted name tag carries. */
public final class NameTagFeatureRenderer {
    private NameTagFeatureRenderer() {
    }

    public record Submit(Matrix4f pose, float x, float y, Component text, int lightCoords, int color,
                         int backgroundColor, Font.DisplayMode displayMode) implements TranslucentSubmit {
    }
}
