package org.dorleza.figura.ducks;

import net.minecraft.client.renderer.feature.phase.SimpleFeatureRenderPhase;

/** Added to a submit collection: its phase of avatars. */
public interface SubmitNodeCollectionExtension {
    SimpleFeatureRenderPhase figura$getFiguraPhase();
}
