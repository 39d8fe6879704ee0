package net.minecraft.client.renderer.feature.phase;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game's render phase: the submits of one kind, drawn together. */
public abstract class FeatureRenderPhase<T> {
    public final List<T> submitted = new ArrayList<>();

    public void submit(T node) {
        submitted.add(node);
    }
}
