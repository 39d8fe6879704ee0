package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix4f;

/** Stand-in for the game's item feature renderer: what a submitted item carries. */
public final class ItemFeatureRenderer {
    private ItemFeatureRenderer() {
    }

    public record Submit(Matrix4f pose, ItemDisplayContext displayContext, int lightCoords, int overlayCoords,
                         int outlineColor) implements SubmitNode {
    }
}
