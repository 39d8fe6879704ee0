package net.minecraft.client.renderer.feature;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Matrix4f;

/** Stand-in for the game's model feature renderer: what a submitted model carries. */
public final class ModelFeatureRenderer {
    /**
     * No instance can be made here, while the game builds this renderer to draw the model submits.
     */
    private ModelFeatureRenderer() {
    }

    public record CrumblingOverlay(int progress) {
    }

    public record Submit<S>(Matrix4f pose, Model<? super S> model, S state, RenderType renderType, int lightCoords,
                            int overlayCoords, int color, TextureAtlasSprite sprite, int outlineColor,
                            CrumblingOverlay crumblingOverlay) implements SubmitNode {
    }
}
