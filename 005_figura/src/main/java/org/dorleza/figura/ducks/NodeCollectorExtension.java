package org.dorleza.figura.ducks;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.apache.commons.lang3.function.TriFunction;
import org.dorleza.figura.avatar.Avatar;
import org.dorleza.figura.model.rendering.FiguraBufferSource;

/** Added to the submit collectors: submits an avatar to be drawn by its renderer. */
public interface NodeCollectorExtension {
    <S extends EntityRenderState> void submitFiguraModel(Avatar avatar, S renderState, TriFunction<Avatar, S, FiguraBufferSource, Void> renderer);
}
