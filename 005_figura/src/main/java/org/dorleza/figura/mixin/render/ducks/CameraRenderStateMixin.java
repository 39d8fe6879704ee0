/*
 * Adds two fields to each camera render state and implements the extension's accessors over them.
 * Code holding the state can set the avatar and the name-tag flag and read them back later. The
 * fields start as null and false.
 */
package org.dorleza.figura.mixin.render.ducks;

import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.dorleza.figura.avatar.Avatar;
import org.dorleza.figura.ducks.CameraRenderStateExtension;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Lets the camera state carry the avatar whose name tag is drawn next. */
@Mixin(CameraRenderState.class)
public abstract class CameraRenderStateMixin implements CameraRenderStateExtension {
    @Unique private Avatar figura$avatar;
    @Unique private boolean figura$renderingNameTag;

    @Override
    public Avatar figura$getAvatar() {
        return figura$avatar;
    }

    @Override
    public void figura$setAvatar(Avatar avatar) {
        figura$avatar = avatar;
    }

    @Override
    public boolean figura$isRenderingNameTag() {
        return figura$renderingNameTag;
    }

    @Override
    public void figura$setRenderingNameTag(boolean renderingNameTag) {
        figura$renderingNameTag = renderingNameTag;
    }
}
