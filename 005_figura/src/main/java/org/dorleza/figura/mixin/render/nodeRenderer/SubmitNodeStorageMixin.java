/*
 * Sends avatar model submissions from the node storage to the collection returned by order(0), so
 * every one of them joins the extra phase of that single collection. That collection appends each
 * submission to its Figura phase through SubmitNodeCollectionMixin.
 */
package org.dorleza.figura.mixin.render.nodeRenderer;

import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.apache.commons.lang3.function.TriFunction;
import org.dorleza.figura.avatar.Avatar;
import org.dorleza.figura.ducks.NodeCollectorExtension;
import org.dorleza.figura.model.rendering.FiguraBufferSource;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(SubmitNodeStorage.class)
public abstract class SubmitNodeStorageMixin implements NodeCollectorExtension {
    @Shadow public abstract SubmitNodeCollection order(int i);

    @Override
    public <S extends EntityRenderState> void submitFiguraModel(Avatar avatar, S renderState, TriFunction<Avatar, S, FiguraBufferSource, Void> renderer) {
        // Order 0 is fixed, so no avatar submission goes to any other collection.
        NodeCollectorExtension ext = (NodeCollectorExtension) this.order(0);
        ext.submitFiguraModel(avatar, renderState, renderer);
    }
}
