package net.minecraft.client.renderer.entity.state;

/** Stand-in for the game's per-frame entity render state, handed to the entity's renderers. */
public class EntityRenderState {
}
