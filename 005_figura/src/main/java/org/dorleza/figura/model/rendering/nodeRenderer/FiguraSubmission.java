package org.dorleza.figura.model.rendering.nodeRenderer;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.submit.SubmitNode;

import org.apache.commons.lang3.function.TriFunction;
import org.dorleza.figura.avatar.Avatar;
import org.dorleza.figura.model.rendering.FiguraBufferSource;

/** An avatar submitted for drawing with its entity's render state, drawn by its renderer. */
public record FiguraSubmission<S extends EntityRenderState>(Avatar avatar, S renderState,
        TriFunction<Avatar, EntityRenderState, FiguraBufferSource, Void> renderer) implements SubmitNode {
    public void render(FiguraBufferSource bufferSource) {
        renderer.apply(avatar, renderState, bufferSource);
    }
}
