package net.minecraft.client.renderer.feature;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/** Stand-in for the game's text feature renderer: what a submitted text carries. */
public final class TextFeatureRenderer {
    /**
     * No instance can be made here, while the game builds this renderer to draw the text submits.
     */
    private TextFeatureRenderer() {
    }

    public record Submit(Matrix4f pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                         Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor,
                         int outlineColor) implements SubmitNode {
    }
}
