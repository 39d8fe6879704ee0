package net.minecraft.client.renderer.rendertype;

/** Stand-in for the game's render type: a named way of drawing. */
public record RenderType(String name) {
}
