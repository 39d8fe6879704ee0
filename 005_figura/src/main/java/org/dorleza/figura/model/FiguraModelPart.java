package org.dorleza.figura.model;

/**
 * A part of an avatar's model. Its scripts set its textures: a texture kind and the texture, as
 * the script gave them, null for none. The script engine itself is not part of this program.
 */
public class FiguraModelPart {
    public Object primaryTextureType, primaryTexture, secondaryTextureType, secondaryTexture;

    public FiguraModelPart setPrimaryTexture(Object type, Object texture) {
        this.primaryTextureType = type;
        this.primaryTexture = texture;
        return this;
    }

    public FiguraModelPart setSecondaryTexture(Object type, Object texture) {
        this.secondaryTextureType = type;
        this.secondaryTexture = texture;
        return this;
    }
}
