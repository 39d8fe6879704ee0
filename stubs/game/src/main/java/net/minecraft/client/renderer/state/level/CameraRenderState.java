package net.minecraft.client.renderer.state.level;

import org.joml.Quaternionf;

/** Stand-in for the game's per-frame camera state: the camera's orientation. */
public class CameraRenderState {
    public final Quaternionf orientation = new Quaternionf();
}
