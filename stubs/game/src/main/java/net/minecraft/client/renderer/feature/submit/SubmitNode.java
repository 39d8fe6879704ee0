package net.minecraft.client.renderer.feature.submit;

/** Stand-in for the game's submitted draw: one thing a feature renderer draws this frame. */
public interface SubmitNode {
}
