package net.minecraft.client.renderer.entity.state;

/** Stand-in for the game's per-frame entity render state: where the entity stands. */
public class EntityRenderState {
    public double x;
    public double y;
    public double z;
}
