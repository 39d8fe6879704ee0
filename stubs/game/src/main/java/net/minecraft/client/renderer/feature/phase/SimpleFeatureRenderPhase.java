package net.minecraft.client.renderer.feature.phase;

import net.minecraft.client.renderer.feature.submit.SubmitNode;

/** Stand-in for the game's phase drawn in submission order. */
public class SimpleFeatureRenderPhase extends FeatureRenderPhase<SubmitNode> {
    /** Declared here, so that calls name this class and {@code SubmitNode}, as the game's calls do. */
    @Override
    public void submit(SubmitNode node) {
        super.submit(node);
    }
}
