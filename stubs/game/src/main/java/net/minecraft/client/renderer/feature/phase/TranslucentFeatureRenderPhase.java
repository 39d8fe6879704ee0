package net.minecraft.client.renderer.feature.phase;

import net.minecraft.client.renderer.feature.submit.TranslucentSubmit;

/** Stand-in for the game's phase of translucent submits. */
public class TranslucentFeatureRenderPhase extends FeatureRenderPhase<TranslucentSubmit> {
    /** Declared here, so that calls name this class and {@code TranslucentSubmit}, as the game's calls do. */
    @Override
    public void submit(TranslucentSubmit node) {
        super.submit(node);
    }
}
