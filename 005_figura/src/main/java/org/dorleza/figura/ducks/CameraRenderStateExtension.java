package org.dorleza.figura.ducks;

import org.dorleza.figura.avatar.Avatar;

/** Added to the camera render state: the avatar whose name tag is drawn next, and whether it is one. */
public interface CameraRenderStateExtension {
    Avatar figura$getAvatar();

    void figura$setAvatar(Avatar avatar);

    boolean figura$isRenderingNameTag();

    void figura$setRenderingNameTag(boolean renderingNameTag);
}
