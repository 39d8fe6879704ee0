package net.minecraft.client.renderer.texture;

/** Stand-in for the game's sprite on a texture atlas. */
public record TextureAtlasSprite(String name) {
}
